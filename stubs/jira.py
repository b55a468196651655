# Stand-in for Jira's personal access token API, for trying the service on this machine.
import datetime, json, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

tokens = {sys.argv[1]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        auth = self.headers.get("Authorization", "")
        if self.path != "/rest/pat/latest/tokens" or not auth.startswith("Bearer ") or auth[7:] not in tokens:
            return self.send_error(401)
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        token = secrets.token_urlsafe(32)
        tokens.add(token)
        expiry = datetime.date.today() + datetime.timedelta(days=body["expirationDuration"])
        answer = json.dumps({"rawToken": token, "expiringAt": f"{expiry}T00:00:00.000+0000"})
        self.send_response(201)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(answer.encode())


HTTPServer(("localhost", 8089), Handler).serve_forever()

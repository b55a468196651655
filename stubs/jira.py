# Stand-in for Jira's token API.
import json, secrets, sys
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, HTTPServer

tokens = {"Bearer " + sys.argv[1]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/rest/pat/latest/tokens" or self.headers["Authorization"] not in tokens:
            return self.send_error(401)
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        token = secrets.token_urlsafe(32)
        tokens.add("Bearer " + token)
        expiry = date.today() + timedelta(body["expirationDuration"])
        self.send_response(201)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps({"rawToken": token, "expiringAt": f"{expiry}T00:00:00.000+0000"}).encode())


HTTPServer(("localhost", 8089), Handler).serve_forever()

"""Stand-in for the FusionDirectory JSON-RPC web service, not FusionDirectory.
Start: python3 stubs/fusiondirectory.py PORT ADMIN PASSWORD [GROUP...]"""
import json, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

db = {"user": {}, "group": {}}
sessions, locked = set(), set()
people = "uid=%s,ou=people,dc=example,dc=org"

def login(ldap, user, password):
    dn = people % user
    if db["user"].get(dn, {}).get("userPassword") != [password] or dn in locked:
        raise ValueError("Login failed")
    session = str(uuid.uuid4())
    sessions.add(session)
    return session

def ls(session, type, attrs, ou, filter):
    name, _, value = (filter or "").strip("()").partition("=")
    found = {dn: a for dn, a in db[type].items() if not filter or value in a.get(name, [])}
    if isinstance(attrs, str):
        return {dn: a[attrs][0] for dn, a in found.items() if attrs in a} or []
    return {dn: {k: a.get(k, []) for k in attrs} for dn, a in found.items()} or []

def setfields(session, type, dn, values):
    fields = values["user"]
    if "userPassword" in fields:
        _, fields["userPassword"], confirm = fields["userPassword"]
        if fields["userPassword"] != confirm:
            return {"errors": ["passwords differ"]}
    if dn is None:
        dn = people % fields["uid"]
        if dn in db["user"]:
            return {"errors": ["uid is taken"]}
        db["user"][dn] = {}
    db["user"][dn].update({k: [v] for k, v in fields.items()})
    return dn

def addvalues(session, type, dn, values):
    uids = db[type][dn]["memberUid"]
    uids += [u for u in values[type]["memberUid"] if u not in uids]
    return dn

def lockUser(session, dn, mode):
    (locked.add if mode == "lock" else locked.discard)(dn)
    return dn

methods = {f.__name__: f for f in (login, ls, setfields, addvalues, lockUser)}
methods["logout"] = sessions.discard

class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        reply = {"result": None, "error": None, "id": req["id"]}
        try:
            if req["method"] != "login" and req["params"][0] not in sessions:
                raise ValueError("Unknown session")
            reply["result"] = methods[req["method"]](*req["params"])
        except Exception as e:
            reply["error"] = {"code": 1, "message": repr(e)}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(reply).encode())

port, admin, password, *groups = sys.argv[1:]
db["user"][people % admin] = {"uid": [admin], "userPassword": [password]}
for g in groups:
    db["group"]["cn=%s,ou=groups,dc=example,dc=org" % g] = {"cn": [g], "memberUid": []}
server = HTTPServer(("127.0.0.1", int(port)), Handler)
print(server.server_port, flush=True)
server.serve_forever()

"""Stand-in for the FusionDirectory JSON-RPC web service (jsonrpc.php), not
FusionDirectory: it keeps users and POSIX groups in memory and answers the
methods that UserManagementImpl sends.
Start: python3 stubs/fusiondirectory.py PORT ADMIN PASSWORD [GROUP...]
(PORT 0 takes a free port; the port taken is printed first)."""
import json, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

BASE = ",dc=example,dc=org"
db = {"user": {}, "group": {}}  # type -> dn -> attribute -> [values]
sessions, locked = set(), set()


def match(attrs, term):
    if not term:
        return True
    name, _, value = term.strip("()").partition("=")
    return value in attrs.get(name, [])


def login(ldap, user, password):
    dn = "uid=" + user + ",ou=people" + BASE
    if db["user"].get(dn, {}).get("userPassword") != [password] or dn in locked:
        raise ValueError("Login failed")
    session = str(uuid.uuid4())
    sessions.add(session)
    return session


def logout(session):
    sessions.discard(session)


def ls(session, type, attrs, ou, filter):
    found = {dn: a for dn, a in db[type].items() if match(a, filter)}
    if isinstance(attrs, str):
        return {dn: a[attrs][0] for dn, a in found.items() if attrs in a} or []
    return {dn: {k: a.get(k, []) for k in attrs} for dn, a in found.items()} or []


def setfields(session, type, dn, values):
    fields = dict(values["user"])
    errors = []
    if "userPassword" in fields:
        _, fields["userPassword"], confirm = fields["userPassword"]
        if fields["userPassword"] != confirm:
            errors.append("Passwords do not match")
    if dn is None:
        dn = "uid=" + fields["uid"] + ",ou=people" + BASE
        if dn in db["user"]:
            errors.append("uid " + fields["uid"] + " is taken")
    if errors:
        return {"errors": errors}
    db["user"].setdefault(dn, {}).update({k: [v] for k, v in fields.items()})
    return dn


def addvalues(session, type, dn, values):
    uids = db[type][dn]["memberUid"]
    uids += [u for u in values[type]["memberUid"] if u not in uids]
    return dn


def lockUser(session, dn, mode):
    if dn not in db["user"]:
        raise ValueError("No such user")
    (locked.add if mode == "lock" else locked.discard)(dn)
    return dn


METHODS = {f.__name__: f for f in (login, logout, ls, setfields, addvalues, lockUser)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        reply = {"result": None, "error": None, "id": req.get("id")}
        method, params = req.get("method"), req.get("params")
        try:
            if method != "login" and params[0] not in sessions:
                raise ValueError("Unknown session")
            reply["result"] = METHODS[method](*params)
        except Exception as e:
            reply["error"] = {"code": -32000, "message": "%s: %s" % (type(e).__name__, e)}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port, admin, password, *groups = sys.argv[1:]
    db["user"]["uid=" + admin + ",ou=people" + BASE] = {"uid": [admin], "userPassword": [password]}
    for g in groups:
        db["group"]["cn=" + g + ",ou=groups" + BASE] = {"cn": [g], "memberUid": []}
    server = HTTPServer(("127.0.0.1", int(port)), Handler)
    print(server.server_port, flush=True)
    server.serve_forever()

"""Stand-in for the call-tracking server the app talks to, which can't be had here.

It keeps accounts, call reports, leads and follow-ups in memory, starting from stubs/data.json
(or a JSON file given as the first argument), and answers the app's form posts on 127.0.0.1,
port 80 (http) and 443 (https, with a self-signed certificate for service.example made at start
in stubs/run/, beside the Java trust store that the tests read). Texts that the real server would
send to a mobile go to an outbox: GET /calltrack/outbox?mobile=N.

    python3 stubs/server.py [data.json]                 serve until stopped
    python3 stubs/server.py [data.json] -- CMD ARGS...  serve while CMD runs, exit with its status
"""
import io
import json
import math
import os
import random
import re
import ssl
import struct
import subprocess
import sys
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
RECORDINGS = "http://service.example/calltrack/recordings/"
# report name -> (account key, id key, reply key)
BUSINESS_REPORTS = {
    "Track": ("calls", "callid", "call_details"),
    "IVRS": ("ivrs", "hid", "ivrs_details"),
    "X": ("pbx", "callid", "pbx_details"),
    "Leads": ("leads", "leadid", "lead_details"),
    "Logs": ("call_logs", "callid", "call_logs"),
}
EDIT_REPORTS = {"edit_call": "Track", "edit_ivrs": "IVRS", "edit_pbx": "X", "edit_lead": "Leads",
                "edit_call_log": "Logs"}
LIST_REPORTS = {"calls": "Track", "ivrs": "IVRS", "pbx": "X", "leads": "Leads", "call_logs": "Logs"}


class Store:
    def __init__(self, data):
        self.accounts = data["accounts"]
        self.outbox = {}
        self.lock = threading.Lock()

    def account(self, email, active=None):
        for acc in self.accounts:
            if acc["email"] == email and (active is None or acc.get("active", False) == active):
                return acc
        return None

    def send_otp(self, acc):
        acc["otp"] = "%06d" % random.randint(0, 999999)
        self.outbox.setdefault(acc["mobile"], []).append("Your OTP is " + acc["otp"])

    # -- registration and sign-in --------------------------------------------------------------
    def register(self, f):
        if any(a["email"] == f["email"] or a["mobile"] == f["mobile"] for a in self.accounts):
            return {"code": "201", "email": f["email"]}
        acc = {"email": f["email"], "mobile": f["mobile"], "type": "individual", "active": False,
               "name": (f.get("firstname", "") + " " + f.get("lastname", "")).strip(),
               "call_logs": [], "leads": [], "followups": []}
        if f.get("businessname"):
            acc.update(type="business", business_name=f["businessname"])
        self.accounts.append(acc)
        self.send_otp(acc)
        return {"code": "200", "email": acc["email"]}

    def check_otp(self, f):
        acc = self.account(f["email"], active=False)
        if acc is None or not f.get("otp") or acc.get("otp") != f["otp"]:
            return {"code": "401", "message": "wrong otp"}
        acc.update(password=f["password"], active=True)
        acc.pop("otp")
        return {"code": "200"}

    def check_auth(self, f):
        acc = self.account(f["email"], active=True)
        if acc is None or acc.get("password") != f.get("password"):
            return {"code": "401", "message": "wrong email or password"}
        return {"code": "200", "type": acc["type"], "bid": acc.get("bid", ""),
                "eid": acc.get("eid", "")}

    def update_mobile(self, f):
        acc = self.account(f["email"], active=False)
        if acc is None:
            return {"code": "404"}
        acc["mobile"] = f["mobile"]
        self.send_otp(acc)
        return {"code": "200"}

    def cancel_account(self, f):
        acc = self.account(f["email"], active=False)
        if acc is None:
            return {"code": "404"}
        self.accounts.remove(acc)
        return {"code": "200"}

    # -- individual reports ---------------------------------------------------------------------
    @staticmethod
    def rows(key, rows, limit):
        rows = rows[:int(limit or 100)]
        return {"code": "200" if rows else "204", key: rows}

    def edit_individual(self, acc, key, match):
        row = next((r for r in acc[key] if match(r)), None)
        if row is None:
            return {"code": "404"}
        fields = [{"fieldname": n, "fieldtype": t} for n, t in acc["form_fields"][key]]
        return {"code": "200", "call_log": row, "fieldset": {"form_fields": fields}}

    def add_followup(self, acc, key, row, f, module):
        acc[key].append({"number": row.get("number", row.get("callfrom", "")),
                         "name": row.get("name", row.get("callername", "")),
                         "call_id": row.get("call_id", f.get("call_id", "")),
                         "group": row.get("title", ""), "module": module,
                         "followup_date": f["followup_date"], "comment": f["remark"],
                         "alert": f["alert"], "comment_date": time.strftime("%Y-%m-%d %H:%M:%S")})
        return {"code": "200"}

    def convert_lead(self, acc, f):
        number = f["number"]
        if f["report_type"] == "Leads":
            rows = [r for r in acc["leads"] if r["number"] == number]
        else:
            rows = [r for r in acc["call_logs"] if r["number"] == number]
        if not rows:
            return {"code": "404"}
        for row in rows:
            row.update(name=f["name"], email=f["caller_email"], source=f["source"])
        if f["lead"] == "1":
            if f["report_type"] == "Leads":
                acc["leads"] = [r for r in acc["leads"] if r["number"] != number]
            elif not any(r["number"] == number for r in acc["leads"]):
                acc["leads"].append({"number": number, "name": f["name"], "email": f["caller_email"],
                                     "source": f["source"],
                                     "createdon": time.strftime("%Y-%m-%d %H:%M:%S")})
        return {"code": "200"}

    # -- business reports -----------------------------------------------------------------------
    def business(self, f):
        """The active business account named by the email, or by the bid where no email is sent."""
        for acc in self.accounts:
            if acc.get("active") and acc["type"] == "business" and (
                    acc["email"] == f.get("email") or ("email" not in f and acc["bid"] == f.get("bid"))):
                return acc
        return None

    @staticmethod
    def find(acc, report, row_id):
        key, id_key, _ = BUSINESS_REPORTS[report]
        return next((r for r in acc[key] if r[id_key] == row_id), None)

    def list_business(self, acc, report, f):
        key, id_key, reply_key = BUSINESS_REPORTS[report]
        rows = [r for r in acc[key] if not f.get("gid") or r.get("gid") == f["gid"]]
        if report not in ("Track", "IVRS", "X"):
            return self.rows(reply_key, rows, f.get("limit"))
        # the group filter reads every grouped row's id as callid (IVRS rows are keyed by hid)
        reply = self.rows(reply_key, [dict(r, callid=r[id_key]) for r in rows], f.get("limit"))
        # an account without groups gets an empty groups object
        reply["groups"] = dict([("0", "All")] + sorted(acc["groups"].items())) if acc["groups"] else {}
        return reply

    def edit_business(self, acc, report, f):
        row = self.find(acc, report, f.get("id"))
        if row is None:
            return {"code": "404"}
        fields = acc["form_fields"][BUSINESS_REPORTS[report][0]]
        return {"code": "200", "itemDetail": row, "fieldset": {"form_fields": fields}}

    def convert_lead_business(self, acc, f):
        report = f["report_type"]
        row = self.find(acc, report, f["callid"])
        if row is None:
            return {"code": "404"}
        fields = acc["form_fields"][BUSINESS_REPORTS[report][0]]
        names = {fd["fieldname"] if fd.get("type") == "s" else "custom[%s]" % fd["fieldid"]: fd
                 for fd in fields}
        chosen = {}
        for key, value in f.items():
            base = re.sub(r"\[\d+\]$", "", key)
            if key in names and names[key]["fieldtype"] in ("text", "textarea"):
                row[key] = value
            elif base != key and base in names:
                chosen.setdefault(base, []).append(value)
        for name, fd in names.items():
            if fd["fieldtype"] in ("radio", "dropdown", "checkbox"):
                row[name] = ",".join(chosen.get(name, []))
        if f["lead"] == "1":
            if report == "Leads":
                acc["leads"].remove(row)
            elif not any(r["callfrom"] == row["callfrom"] for r in acc["leads"]):
                acc["leads"].append({"leadid": "L%d" % (len(acc["leads"]) + 100),
                                     "callfrom": row["callfrom"],
                                     "callername": row.get("callername", ""),
                                     "title": row.get("title", ""),
                                     "createdon": time.strftime("%Y-%m-%d %H:%M:%S")})
        return {"code": "200"}

    def add_followup_business(self, acc, f):
        row = next((r for report in BUSINESS_REPORTS for r in [self.find(acc, report, f["call_id"])]
                    if r), None)
        if row is None:
            return {"code": "404"}
        return self.add_followup(acc, "follow_ups", dict(row, call_id=f["call_id"]), f, f["module"])

    # -- dispatch ---------------------------------------------------------------------------------
    def answer(self, path, f):
        with self.lock:
            if path == "app/register":
                return self.register(f)
            if path == "app/check_otp":
                return self.check_otp(f)
            if path == "app/checkAuth":
                return self.check_auth(f)
            if path == "app/update_mobile":
                return self.update_mobile(f)
            if path == "app/cancel_account":
                return self.cancel_account(f)
            if path.startswith("app/"):
                return self.answer_individual(path[4:], f)
            if path.startswith("app1/"):
                acc = self.business(f)
                if acc is None:
                    return {"code": "401"}
                return self.answer_business(acc, path[5:], f)
            return {"code": "404"}

    def answer_individual(self, action, f):
        acc = self.account(f.get("email"), active=True)
        if acc is None:
            return {"code": "401"}
        if action == "call_logs":
            return self.rows("call_logs", acc["call_logs"], f.get("limit"))
        if action == "leads":
            return self.rows("lead_details", acc["leads"], f.get("limit"))
        if action == "followUps":
            return self.rows("followup_details", acc["followups"], f.get("limit"))
        if action == "edit_call_log":
            return self.edit_individual(acc, "call_logs", lambda r: r["call_id"] == f.get("call_id"))
        if action == "edit_lead":
            return self.edit_individual(acc, "leads", lambda r: r["number"] == f.get("number"))
        if action == "addCallLog_followup":
            row = next((r for r in acc["call_logs"] if r["call_id"] == f.get("call_id")), None)
            return self.add_followup(acc, "followups", row, f, "Call Log") if row else {"code": "404"}
        if action == "addLead_followup":
            row = next((r for r in acc["leads"] if r["number"] == f.get("number")), None)
            return self.add_followup(acc, "followups", row, f, "Lead") if row else {"code": "404"}
        if action == "convert_lead":
            return self.convert_lead(acc, f)
        return {"code": "404"}

    def answer_business(self, acc, action, f):
        if action in LIST_REPORTS:
            return self.list_business(acc, LIST_REPORTS[action], f)
        if action in EDIT_REPORTS:
            return self.edit_business(acc, EDIT_REPORTS[action], f)
        if action == "followUps":
            return self.rows("follow_ups", acc["follow_ups"], f.get("limit"))
        if action == "add_followup":
            return self.add_followup_business(acc, f)
        if action == "convert_lead":
            return self.convert_lead_business(acc, f)
        return {"code": "404"}


def recording(name):
    """A one-second tone whose pitch follows the call's id, as 8 kHz mono WAV."""
    pitch = 300 + sum(map(ord, name)) % 500
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / 8000)))
                               for i in range(8000)))
    return buf.getvalue()


def handler(store):
    class Handler(BaseHTTPRequestHandler):
        def path_parts(self):
            url = urlparse(self.path)
            path = re.sub("/+", "/", url.path).strip("/")
            return (path[len("calltrack/"):] if path.startswith("calltrack/") else path), url.query

        def send(self, status, body, kind="application/json"):
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            path, query = self.path_parts()
            if path == "outbox":
                mobile = parse_qs(query).get("mobile", [""])[0]
                with store.lock:
                    messages = list(store.outbox.get(mobile, []))
                self.send(200, json.dumps({"mobile": mobile, "messages": messages}).encode())
            elif path.startswith("recordings/") and path.endswith(".wav"):
                self.send(200, recording(path[len("recordings/"):-4]), "audio/wav")
            else:
                self.send(404, b'{"code":"404"}')

        def do_POST(self):
            path, _ = self.path_parts()
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("iso-8859-1")
            fields = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
            self.send(200, json.dumps(store.answer(path, fields)).encode())

        def log_message(self, fmt, *args):
            sys.stderr.write("stub: %s %s\n" % (self.log_date_time_string(), fmt % args))

    return Handler


def certificate():
    os.makedirs(RUN, exist_ok=True)
    cert, key, trust = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.jks"))
    if not os.path.exists(trust):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=service.example", "-addext", "subjectAltName=DNS:service.example",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                        "-keystore", trust, "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def main(argv):
    command = argv[argv.index("--") + 1:] if "--" in argv else None
    args = argv[:argv.index("--")] if "--" in argv else argv
    with open(args[0] if args else os.path.join(HERE, "data.json")) as fh:
        store = Store(json.load(fh))
    cert, key = certificate()
    plain = ThreadingHTTPServer(("127.0.0.1", 80), handler(store))
    secure = ThreadingHTTPServer(("127.0.0.1", 443), handler(store))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    for server in (plain, secure):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stub: listening on 127.0.0.1:80 and :443", flush=True)
    if command:
        sys.exit(subprocess.call(command))
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])

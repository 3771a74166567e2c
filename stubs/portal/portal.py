#!/usr/bin/env python3
"""Stand-in for the landlord portal that the app talks to (the real one can't be had here).

Serves, on 127.0.0.1 only, just what the app calls, computing every reply from accounts.json and
the request: sign-in (registerAPI, with one-time codes through verifyOTP and resendOTP), client
credentials traded for access tokens, the user behind a token, switchUser and the push-token call
(apiMethodCall), the WebView pages, autologin and the version file. One-time codes are printed
on this console in place of the message that would carry them.

    python3 stubs/portal/portal.py 8080
"""
import base64
import email
import json
import os
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")))
ACCOUNTS = {a["id"]: a for a in DATA["accounts"]}
CLIENTS = {}   # client_id -> (client_secret, account id)
CODES = {}     # auto_token -> (code, account id)
TOKENS = {}    # access token -> (account id, expiry time)
PUSH = {}      # account id -> set of push tokens


def issue_client(account_id):
    client_id, secret = secrets.token_hex(8), secrets.token_hex(16)
    CLIENTS[client_id] = (secret, account_id)
    return {"id": account_id, "client_id": client_id, "client_secret": secret}


def issue_code(account, auto_token=None):
    auto_token = auto_token or secrets.token_hex(12)
    code = "%06d" % secrets.randbelow(1000000)
    CODES[auto_token] = (code, account["id"])
    print("one-time code for %s: %s" % (account["email"], code), flush=True)
    masked = account["email"][0] + "***" + account["email"][account["email"].index("@"):]
    return {"auto_token": auto_token, "otp_info": "A one-time code was sent to " + masked}


def fail(message):
    return 200, {"result": "FAIL", "data": message}


class Portal(BaseHTTPRequestHandler):

    def log_message(self, *args):
        pass  # the console is kept for the one-time codes and push tokens

    def reply(self, code, body, ctype="application/json", headers=()):
        data = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def form(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):
            message = email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True).decode()
                    for part in message.get_payload()}
        return {k: v[0] for k, v in parse_qs(body.decode()).items()}

    def account_of_bearer(self):
        auth = self.headers.get("Authorization", "")
        token = TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if token and token[1] > time.time():
            return ACCOUNTS[token[0]]
        return None

    def app_authorized(self, path):
        host = self.headers.get("Host", "").rsplit(":", 1)[0]
        expected = "Basic " + base64.b64encode((host + path).encode()).decode()
        return self.headers.get("Authorization") == expected

    def do_POST(self):
        url = urlsplit(self.path)
        name = url.path.rsplit("/", 2)[-2].split(".")[-1] if url.path.endswith("/app") else url.path
        form = self.form()
        if name in ("registerAPI", "verifyOTP", "resendOTP"):
            if not self.app_authorized(url.path):
                return self.reply(401, {"error": "invalid_request", "error_description": "App not authorized"})
            self.reply(*getattr(self, name)(json.loads(form.get("data", "{}"))))
        elif url.path.endswith("/oauth/token"):
            client = CLIENTS.get(form.get("client_id"))
            if form.get("grant_type") != "client_credentials" or not client or client[0] != form.get("client_secret"):
                return self.reply(401, {"error": "invalid_client", "error_description": "Invalid client credentials"})
            token = secrets.token_hex(16)
            TOKENS[token] = (client[1], time.time() + DATA["token_seconds"])
            self.reply(200, {"access_token": token, "token_type": "Bearer", "expires_in": DATA["token_seconds"]})
        elif name in ("me", "apiMethodCall"):
            account = self.account_of_bearer()
            if not account:
                return self.reply(401, {"error": "invalid_token", "error_description": "The access token is invalid or expired"})
            if name == "me":
                return self.reply(200, self.user(account))
            self.reply(*self.api_method(account, json.loads(form.get("data", "{}"))))
        else:
            self.reply(404, {"error": "not_found", "error_description": url.path})

    def registerAPI(self, data):
        account = next((a for a in ACCOUNTS.values() if a["email"].lower() == str(data.get("username", "")).lower()), None)
        if not account or account["password"] != data.get("password"):
            return fail("Invalid username or password")
        if account["otp"] and data.get("accept_otp") == "1":
            return 200, {"result": "OK", "data": issue_code(account)}
        return 200, {"result": "OK", "data": issue_client(account["id"])}

    def verifyOTP(self, data):
        code = CODES.get(data.get("auto_token"))
        if not code or code[0] != data.get("otp_code"):
            return fail("Invalid one-time code")
        del CODES[data["auto_token"]]
        return 200, {"result": "OK", "data": issue_client(code[1])}

    def resendOTP(self, data):
        code = CODES.get(data.get("auto_token"))
        if not code:
            return fail("The sign-in has expired, please sign in again")
        return 200, {"result": "OK", "data": issue_code(ACCOUNTS[code[1]], data["auto_token"])}

    @staticmethod
    def user(account):
        linked = [{"id": i, "name": (ACCOUNTS[i]["name"] + " " + ACCOUNTS[i]["lastname"]).strip()}
                  for i in account["switch_to"]]
        user = {k: account[k] for k in ("id", "name", "lastname", "email", "mobile", "profile_picture", "payment_method")}
        user["switch_user_accounts"] = json.dumps(linked)
        return user

    @staticmethod
    def api_method(account, data):
        if data.get("model") != "landlordapi":
            return fail("Unknown model")
        if data.get("method") == "switchUser":
            parent = ACCOUNTS.get(int(data.get("parent_id") or 0))
            target = int(data.get("switch_user_id") or 0)
            if not parent or (target != parent["id"] and target not in parent["switch_to"]):
                return fail("You may not switch to this account")
            return 200, {"success": "OK", "data": issue_client(target)}
        if data.get("method") == "writeFirebaseToken":
            tokens = PUSH.setdefault(account["id"], set())
            (tokens.add if data.get("status") == "1" else tokens.discard)(data.get("firebase_token"))
            print("push tokens of %s: %s" % (account["email"], sorted(tokens)), flush=True)
            return 200, {"success": "OK", "data": len(tokens)}
        return fail("Unknown method")

    def page(self, title, body):
        self.reply(200, "<!doctype html><html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
                   % (title, title, body), "text/html")

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/images/android_version/version.json":
            return self.reply(200, DATA["version"])
        if url.path in ("/index.php/landlord/home", "/index.php/landlord/profile"):
            account = self.account_of_bearer()
            if not account:
                return self.reply(302, "", "text/html", [("Location", "/index.php?option=com_users&view=login")])
            who = (account["name"] + " " + account["lastname"]).strip()
            if url.path.endswith("profile"):
                return self.page("Profile of " + who, "<p>%s, %s, %s</p>" % (account["email"], account["mobile"], account["payment_method"]))
            return self.page("Home of " + who,
                             '<a href="tel:%s">Call</a> <a href="mailto:office@example.com">Mail</a> '
                             '<a href="/index.php?option=com_landlord&task=actionform.printPDF&id=1">Print</a> '
                             '<a href="/files/lease.pdf">Lease</a> <a href="inapp://review">Rate us</a> '
                             '<form><input type="file" name="upload"></form>' % account["mobile"])
        if query.get("option") == "com_users" and query.get("view") == "reset":
            return self.page("Reset your password", '<form><input name="email"><button>Send</button></form>')
        if query.get("option") == "com_api" and query.get("task") == "autologin":
            target = "/index.php?option=com_users&view=login"
            token = TOKENS.get(query.get("token"))
            if token and token[1] > time.time():
                target = base64.b64decode(query.get("return", "")).decode()
            return self.reply(302, "", "text/html", [("Location", target)])
        if url.path == "/index.php":
            return self.page("Sign in", '<form><input name="username"><input name="password" type="password"></form>')
        self.reply(404, "<!doctype html><html><body>Not found</body></html>", "text/html")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("portal stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Portal).serve_forever()

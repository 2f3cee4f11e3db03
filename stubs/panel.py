# Stand-in for the reseller panel (sign-in/config service): /api/config, /api/register-mac,
# /api/auth, /api/servers, /api/parent-pin, /api/image, /api/vod-info, /images/*.png and the app
# update download. Answers come from data["panel"] (movie details from data["xtream"]).
import datetime
import io
import re
import urllib.error
import urllib.request
import zipfile
from urllib.parse import urlsplit

from common import Handler


def mac_key(value):
    return str(value or "").strip().upper()


def expiry(account):
    """(text shown, expired?) for the ISO expiresAt; null means no expiry."""
    if not account.get("expiresAt"):
        return "Sem vencimento", False
    day = datetime.date.fromisoformat(account["expiresAt"])
    return day.strftime("%d/%m/%Y"), day < datetime.date.today()


def refused(message, server_id=""):
    return {"active": False, "playlistUrl": "", "customerName": "", "expiresAt": "Sem vencimento",
            "message": message, "serverId": server_id, "dnsName": "", "parentPin": "0000"}


class PanelHandler(Handler):
    def linked(self, panel, mac):
        """The accounts the MAC is linked to, in data order."""
        ids = (panel.get("macs", {}).get(mac_key(mac)) or {}).get("accounts", [])
        return [a for i in ids for a in panel["accounts"] if a["id"] == i]

    def account_for(self, panel, mac, server_id):
        """The MAC's account on server_id: a linked one, else the one it last signed in to there."""
        for account in self.linked(panel, mac):
            if not server_id or account["serverId"] == server_id:
                return account
        session = ((panel.get("macs", {}).get(mac_key(mac)) or {}).get("sessions") or {}).get(server_id)
        return next((a for a in panel["accounts"] if a["id"] == session), None)

    def server_of(self, panel, server_id):
        return next((s for s in panel["servers"] if s["serverId"] == server_id), {"name": server_id, "dnsName": ""})

    def handle_get(self):
        data = self.store.load()
        panel, route = data["panel"], self.route
        if route == "/api/config":
            return self.send_json(self.store.fill(panel["config"], data))
        if route == "/api/servers":
            return self.send_json([self.store.fill(dict(self.server_of(panel, a["serverId"]), serverId=a["serverId"]), data)
                                   for a in self.linked(panel, self.arg("mac"))])
        if route == "/api/parent-pin":
            account = self.account_for(panel, self.arg("mac"), self.arg("serverId"))
            owner = account or panel.get("macs", {}).get(mac_key(self.arg("mac"))) or {}
            return self.send_json({"ok": True, "parentPin": owner.get("parentPin") or "0000"})
        if route == "/api/vod-info":
            return self.vod_info(data)
        if route == "/api/image":
            return self.proxy_image(data)
        if route.startswith("/images/") and route.endswith(".png"):
            return self.send_image(data, route[len("/images/"):-4])
        if route == panel.get("update", {}).get("path"):
            return self.send_bytes(self.update_file(panel["update"]), "application/vnd.android.package-archive")
        self.send_json({"ok": False, "message": "not found"}, 404)

    def handle_post(self):
        body = self.body_json()
        routes = {"/api/register-mac": self.register_mac, "/api/auth": self.auth, "/api/parent-pin": self.set_pin}
        if self.route not in routes:
            return self.send_json({"ok": False, "message": "not found"}, 404)
        if body is None:
            return self.send_json({"ok": False, "message": "JSON inválido."}, 400)
        with self.store.lock:  # read-modify-write of the data file
            routes[self.route](body)

    def register_mac(self, body):
        mac = mac_key(body.get("mac"))
        if not mac:
            return self.send_json({"ok": False, "message": "MAC obrigatório."}, 400)
        data = self.store.load()
        macs = data["panel"].setdefault("macs", {})
        new = mac not in macs
        if new:
            macs[mac] = {"accounts": [], "registeredAt": datetime.datetime.now().isoformat(timespec="seconds")}
            self.store.save(data)
        self.send_json({"ok": True, "mac": mac, "new": new, "registered": bool(macs[mac].get("accounts"))})

    def auth(self, body):
        """By username+password (401 when wrong), else by serverId among the MAC's accounts, else by MAC."""
        mac, user, password = mac_key(body.get("mac")), body.get("username") or "", body.get("password") or ""
        server_id = body.get("serverId") or ""
        data = self.store.load()
        panel = data["panel"]
        if user or password:
            account = next((a for a in panel["accounts"] if a.get("username") and a["username"] == user), None)
            if not account or account.get("password") != password:
                return self.send_json({"ok": False, "message": "Usuário ou senha incorretos."}, 401)
            sessions = panel.setdefault("macs", {}).setdefault(mac, {"accounts": []}).setdefault("sessions", {}) if mac else {}
            if mac and sessions.get(account["serverId"]) != account["id"]:  # remembered for the parent PIN
                sessions[account["serverId"]] = account["id"]
                self.store.save(data)
        elif server_id:
            account = next((a for a in self.linked(panel, mac) if a["serverId"] == server_id), None)
            if not account:
                return self.send_json(refused("Servidor não liberado para este MAC.", server_id))
        else:
            account = (self.linked(panel, mac) or [None])[0]
            if not account:
                return self.send_json(refused("MAC não cadastrado no painel."))
        shown, expired = expiry(account)
        reply = {"active": False, "customerName": account.get("customerName", ""), "playlistUrl": "",
                 "expiresAt": shown, "serverId": account["serverId"], "parentPin": account.get("parentPin") or "0000",
                 "dnsName": self.store.fill(self.server_of(panel, account["serverId"])["dnsName"], data)}
        if not account.get("active", True):
            reply["message"] = "Cliente bloqueado no painel."
        elif expired:
            reply["message"] = "Cliente vencido."
        else:
            reply.update(active=True, playlistUrl=self.store.fill(account["playlistUrl"], data),
                         message="Bem-vindo, %s." % reply["customerName"])
        self.send_json(reply)

    def set_pin(self, body):
        mac, pin = mac_key(body.get("mac")), str(body.get("parentPin") or "")
        if not mac or not re.fullmatch(r"\d{4,8}", pin):
            return self.send_json({"ok": False, "parentPin": "", "message": "MAC e PIN (4 a 8 dígitos) obrigatórios."}, 400)
        data = self.store.load()
        panel = data["panel"]
        owner = self.account_for(panel, mac, body.get("serverId") or "")
        (owner or panel.setdefault("macs", {}).setdefault(mac, {"accounts": []}))["parentPin"] = pin
        self.store.save(data)
        self.send_json({"ok": True, "parentPin": pin, "message": "PIN atualizado."})

    def vod_info(self, data):
        """Movie details for ?stream=<movie URL …/movie/<u>/<p>/<id>.<ext>> or ?id=<stream_id>."""
        match = re.search(r"/movie/[^/]+/[^/]+/(\d+)", self.arg("stream"))
        wanted = self.arg("id") or (match.group(1) if match else "")
        movie = next((m for m in data["xtream"]["movies"] if str(m["stream_id"]) == wanted), None)
        if not movie:
            return self.send_json({"ok": False, "message": "Filme não encontrado."}, 404)
        image = self.store.base("xtream") + "/images/%s.png"
        self.send_json({"title": movie["name"], "overview": movie.get("plot", ""), "year": movie.get("year", ""),
                        "releaseDate": movie.get("releaseDate", ""), "rating": movie.get("rating", ""),
                        "genre": movie.get("genre", ""), "director": movie.get("director", ""),
                        "posterUrl": image % movie["icon"] if movie.get("icon") else "",
                        "backdropUrl": image % movie["backdrop"] if movie.get("backdrop") else ""})

    def proxy_image(self, data):
        url = self.arg("url")
        parts = urlsplit(url)
        if parts.scheme not in ("http", "https") or not parts.hostname:
            return self.send_json({"ok": False, "message": "url inválida"}, 400)
        # a host name of the DNS table is resolved here; the Host header keeps the name
        address = data.get("dns", {}).get("records", {}).get(parts.hostname.lower())
        target = re.sub(re.escape(parts.hostname), address, url, count=1, flags=re.I) if address else url
        try:
            with urllib.request.urlopen(urllib.request.Request(target, headers={"Host": parts.netloc}), timeout=5) as r:
                body, ctype = r.read(), r.headers.get("Content-Type", "application/octet-stream")
        except urllib.error.HTTPError as error:
            return self.send_json({"ok": False, "message": "imagem: HTTP %d" % error.code}, 404 if error.code == 404 else 502)
        except (OSError, ValueError) as error:
            return self.send_json({"ok": False, "message": "imagem: %s" % error}, 502)
        self.send_bytes(body, ctype)

    def update_file(self, update):
        """A plain zip of text entries: not a signed APK, so the app must refuse it."""
        out = io.BytesIO()
        with zipfile.ZipFile(out, "w") as archive:
            for name, text in update.get("entries", {"README.txt": "not an APK"}).items():
                archive.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), text)
        return out.getvalue()

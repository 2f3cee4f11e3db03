# Shared helpers for the local stand-ins (panel, Xtream server, OpenSubtitles, DNS):
# the data file (read on every request, written atomically), URL placeholders,
# and a small HTTP handler base with JSON, byte ranges and HEAD.
import json
import os
import re
import struct
import tempfile
import threading
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlsplit


class Store:
    """The data file plus the addresses of the running stand-ins."""

    def __init__(self, path, ports, dns_host):
        self.path = os.path.abspath(path)
        self.dir = os.path.dirname(self.path)
        self.ports = ports  # {"panel": int, "xtream": int, "subtitles": int}
        self.dns_host = dns_host
        self.lock = threading.RLock()

    def load(self):
        with self.lock, open(self.path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, data):
        with self.lock:
            fd, tmp = tempfile.mkstemp(dir=self.dir, prefix=".data-", suffix=".tmp")
            with os.fdopen(fd, "w", encoding="utf-8") as f:
                json.dump(data, f, ensure_ascii=False, indent=2)
                f.write("\n")
            os.chmod(tmp, 0o644)
            os.replace(tmp, self.path)

    def base(self, name):
        return "http://127.0.0.1:%d" % self.ports[name]

    def fill(self, value, data):
        """value with {panel} {xtream} {subtitles} {xtream_host} {dns} replaced in every string."""
        text = json.dumps(value, ensure_ascii=False)
        host = "http://%s:%d" % (data.get("dns", {}).get("xtreamHost", "localhost"), self.ports["xtream"])
        for key, name in (("{panel}", "panel"), ("{xtream}", "xtream"), ("{subtitles}", "subtitles")):
            text = text.replace(key, self.base(name))
        return json.loads(text.replace("{xtream_host}", host).replace("{dns}", self.dns_host))


def norm(text):
    """Lower case, no accents, words separated by one space."""
    text = unicodedata.normalize("NFD", str(text or "").lower())
    text = "".join(c for c in text if not unicodedata.combining(c))
    return " ".join(re.split(r"[^a-z0-9]+", text)).strip()


def png(rgb_hex, size=16):
    """A solid-colour RGB PNG."""
    rgb = bytes.fromhex(rgb_hex.lstrip("#"))
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None  # set per server class by run.py
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            super().log_message(fmt, *args)

    # -- request helpers
    def setup_request(self):
        parts = urlsplit(self.path)
        self.route = parts.path
        self.query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}

    def arg(self, name, default=""):
        return self.query.get(name, default)

    def body_json(self):
        try:
            value = json.loads(self.raw_body.decode("utf-8") or "{}")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def dispatch(self, method):
        self.setup_request()
        length = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(length) if length > 0 else b""  # always drained (keep-alive)
        try:
            getattr(self, "handle_" + method)()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as error:  # keep the server alive, report the fault
            self.send_json({"ok": False, "message": "erro interno: %s" % error}, 500)

    def do_GET(self):
        self.dispatch("get")

    def do_HEAD(self):
        self.dispatch("get")

    def do_POST(self):
        self.dispatch("post")

    def handle_post(self):
        self.send_json({"ok": False, "message": "not found"}, 404)

    # -- responses
    def send(self, status, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, value, status=200, headers=None):
        self.send(status, json.dumps(value, ensure_ascii=False).encode("utf-8"), headers=headers)

    def send_text(self, text, status=200, ctype="text/plain; charset=utf-8"):
        self.send(status, text.encode("utf-8"), ctype)

    def send_bytes(self, body, ctype):
        """Whole body, or one byte range (Range: bytes=a-b, a-, -n) with 206/416."""
        size = len(body)
        extra = {"Accept-Ranges": "bytes"}
        wanted = self.headers.get("Range", "")
        match = re.fullmatch(r"\s*bytes=(\d*)-(\d*)\s*", wanted)
        if not wanted or not match or not (match.group(1) or match.group(2)):
            return self.send(200, body, ctype, extra)
        first, last = match.groups()
        if first:
            start, end = int(first), min(int(last) if last else size - 1, size - 1)
        else:
            start, end = max(size - int(last), 0), size - 1
        if start >= size or start > end:
            extra["Content-Range"] = "bytes */%d" % size
            return self.send(416, b"", ctype, extra)
        extra["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
        self.send(206, body[start:end + 1], ctype, extra)

    def send_image(self, data, name):
        colour = (data.get("images") or {}).get(name)
        if not colour:
            return self.send_text("imagem não encontrada", 404)
        self.send_bytes(png(colour), "image/png")

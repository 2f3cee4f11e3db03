# Starts the local stand-ins of the servers the app talks to (reseller panel, Xtream server,
# OpenSubtitles API, DNS) and prints "ready" once all of them listen. Example:
#   python3 stubs/run.py --data stubs/data.json --panel-port 8480 --xtream-port 8481 \
#       --subtitles-port 8482 --dns-host 127.0.0.2 --dns-port 53
import argparse
import os
import sys
import threading
from http.server import ThreadingHTTPServer

sys.dont_write_bytecode = True  # no __pycache__ in stubs/
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import dnsserver  # noqa: E402
from common import Store  # noqa: E402
from panel import PanelHandler  # noqa: E402
from subtitles import SubtitlesHandler  # noqa: E402
from xtream import XtreamHandler  # noqa: E402


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    parser.add_argument("--host", default="127.0.0.1", help="address of the HTTP servers")
    parser.add_argument("--panel-port", type=int, default=8480)
    parser.add_argument("--xtream-port", type=int, default=8481)
    parser.add_argument("--subtitles-port", type=int, default=8482)
    parser.add_argument("--dns-host", default="127.0.0.2")
    parser.add_argument("--dns-port", type=int, default=53)
    parser.add_argument("--verbose", action="store_true", help="log each HTTP request to stderr")
    args = parser.parse_args()

    store = Store(args.data, {}, args.dns_host)
    servers = []
    for name, handler, port in (("panel", PanelHandler, args.panel_port), ("xtream", XtreamHandler, args.xtream_port),
                                ("subtitles", SubtitlesHandler, args.subtitles_port)):
        bound = type(handler.__name__, (handler,), {"store": store, "verbose": args.verbose})
        server = type("Server", (ThreadingHTTPServer,), {"request_queue_size": 128, "daemon_threads": True})(
            (args.host, port), bound)
        store.ports[name] = server.server_address[1]  # the real port when 0 was given
        servers.append(server)
    dns = dnsserver.serve(store, args.dns_host, args.dns_port)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print(" ".join("%s=%s" % (n, store.base(n)) for n in store.ports), "dns=%s:%d" % dns.getsockname(),
          file=sys.stderr, flush=True)
    print("ready", flush=True)
    try:
        threading.Event().wait()  # ends on SIGTERM (default action) or Ctrl-C
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

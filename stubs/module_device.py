#!/usr/bin/env python3
"""Stand-in for one pulseUnit module device (a small HTTP device with its own web UI on the local
network), for trying the app on this machine. Serves what the app asks a module for: its page with
a favicon link, configMainAppPulseUnit.json with its icons, stateSnapshot.json, the home embed
(/?embed=1 with X-PulseUnit-Embed: 1), style.css and script.js. Standard library only.

    python3 stubs/module_device.py --port 8081 --label Garden
    python3 stubs/module_device.py --port 8082 --label Cellar --no-config-icons --no-embed --no-snapshot
"""
import argparse
import json
import struct
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STARTED = time.monotonic()


def solid_png(rgb, size=32):
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def make_handler(options):
    hue = sum(options.label.encode()) % 3
    icons = {
        "/icon.png": solid_png([(230, 81, 0), (0, 137, 123), (94, 53, 177)][hue]),
        "/icon_mono.png": solid_png((236, 239, 241)),
        "/favicon.png": solid_png((255, 193, 7)),
    }
    page = ("<!DOCTYPE html><html><head><title>{0}</title><link rel=\"icon\" href=\"/favicon.png\">"
            "<link rel=\"stylesheet\" href=\"/style.css\"></head><body><h1>{0}</h1>"
            "<p><a href=\"/details.html\">Details</a> · <a href=\"/?appHome=1\">Home</a></p>"
            "<script src=\"/script.js\"></script></body></html>").format(options.label)
    embed = ("<div class=\"pu-embed\"><b>{0}</b> is running. "
             "<a href=\"/details.html\">Details</a></div>").format(options.label)

    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, content_type, headers=None):
            data = body if isinstance(body, bytes) else body.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            for name, value in (headers or {}).items():
                self.send_header(name, value)
            self.end_headers()
            self.wfile.write(data)

        def snapshot(self):
            uptime_ms = int((time.monotonic() - STARTED) * 1000)
            seconds = uptime_ms // 1000
            return {
                "schema": 1,
                "module": options.label,
                "lang": "de",
                "uptime_ms": uptime_ms,
                "items": [
                    {"typ": "sensorWater", "name": "Tank", "value": 20 + seconds % 60, "value_full": 80},
                    {"typ": "switch", "name": "Pump", "value": "on" if seconds // 30 % 2 else "off"},
                ],
            }

        def do_GET(self):
            url = urlsplit(self.path)
            query = parse_qs(url.query)
            if url.path == "/" and query.get("embed") == ["1"] and not options.no_embed:
                self.send(200, embed, "text/html; charset=utf-8", {"X-PulseUnit-Embed": "1"})
            elif url.path in ("/", "/index.html"):
                self.send(200, page, "text/html; charset=utf-8")
            elif url.path == "/details.html":
                self.send(200, page.replace("</h1>", " – Details</h1>"), "text/html; charset=utf-8")
            elif url.path == "/configMainAppPulseUnit.json":
                config = {"title_smal": options.label}
                if not options.no_config_icons:
                    config.update(icon_smal="icon.png", icon_smal_mono="icon_mono.png")
                self.send(200, json.dumps(config), "application/json")
            elif url.path == "/stateSnapshot.json" and not options.no_snapshot:
                self.send(200, json.dumps(self.snapshot()), "application/json")
            elif url.path in icons:
                self.send(200, icons[url.path], "image/png")
            elif url.path == "/style.css":
                self.send(200, ".pu-embed { padding: 4px; } .pu-embed b { color: #ffc107; }", "text/css")
            elif url.path == "/script.js":
                self.send(200, "document.documentElement.dataset.module = %s;" % json.dumps(options.label),
                          "application/javascript")
            else:
                self.send(404, "not found", "text/plain")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--label", default="Module")
    parser.add_argument("--no-config-icons", action="store_true", help="config without icons: the favicon shows")
    parser.add_argument("--no-embed", action="store_true", help="no home embed")
    parser.add_argument("--no-snapshot", action="store_true", help="no stateSnapshot.json")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), make_handler(options))
    print("module device %r on http://127.0.0.1:%d/" % (options.label, options.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the virtual-key service, a server that commands door controllers and can't be had
here: the hosts lookup, the key's data and the door opening, on loopback, answering from a JSON
file that maps each 32-character key to its data in the shape that VirtualKeysRsp reads.

    python3 stubs/key_server.py stubs/keys.json [port]
"""
import datetime
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1], encoding="utf-8") as data:
    keys = json.load(data)
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
used_by = {}  # key -> the IMEI that asked for it first


def ended(scheduling):
    end = scheduling["endDate"] + " " + scheduling["endTime"]
    return datetime.datetime.strptime(end, "%d/%m/%Y %H:%M") <= datetime.datetime.now()


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        # api/situator/hosts/{first 16 characters of the key}
        if parts[:3] == ["api", "situator", "hosts"] and len(parts) == 4:
            if any(key.startswith(parts[3]) for key in keys):
                return self.answer(200, {"host": "127.0.0.1", "port": port, "ssl": False})
            return self.answer(404)
        # api/virtual-key/{key}?IMEI=...
        if parts[:2] == ["api", "virtual-key"] and len(parts) == 3 and parts[2] in keys:
            key = keys[parts[2]]
            if ended(key["scheduling"]):
                return self.answer(410)
            imei = parse_qs(url.query).get("IMEI", [""])[0]
            if used_by.setdefault(parts[2], imei) != imei:
                return self.answer(406)
            return self.answer(200, key)
        self.answer(404)

    def do_PUT(self):
        # api/virtual-key/{key}/servers/{serverId}/doors/{doorId}/open
        parts = urlparse(self.path).path.strip("/").split("/")
        if len(parts) == 8 and parts[1] == "virtual-key" and parts[7] == "open":
            for door in keys.get(parts[2], {}).get("doors", []):
                if [str(door["serverId"]), str(door["doorId"])] == [parts[4], parts[6]]:
                    print("door opened:", door["name"], flush=True)
                    return self.answer(200)
        self.answer(404)


print("key service stand-in on 127.0.0.1:%d" % port, flush=True)
ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the project's releases host, which no machine here reaches.

Serves a folder of APK files, each named <tag>.apk, as the release list that the app's updater
reads, and serves the downloads themselves: a Range request gets 206 and the bytes from that
offset, a plain one 200. --cut N closes the first download after N bytes, so that a resume can be
seen. At start it prints the setting that points the app at it.

    python3 stubs/releases_host.py FOLDER [--port 8765] [--cut N]
"""
import argparse
import json
import os
from http.server import HTTPServer, BaseHTTPRequestHandler

LIST = "/repos/wwe12-pc/releases"
DOWNLOADS = "/wwe12-pc/releases/download/"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = "http://%s:%d" % self.server.server_address[:2]
        if self.path.split("?")[0] == LIST:
            releases = []
            for name in sorted(os.listdir(self.server.folder), reverse=True):
                if not name.endswith(".apk"):
                    continue
                tag = name[:-4]
                releases.append({"tag_name": tag, "name": tag, "draft": False, "assets": [{
                    "name": name,
                    "size": os.path.getsize(os.path.join(self.server.folder, name)),
                    "browser_download_url": host + DOWNLOADS + tag + "/" + name}]})
            return self.send(200, json.dumps(releases).encode(), "application/json")
        parts = self.path[len(DOWNLOADS):].split("/") if self.path.startswith(DOWNLOADS) else []
        path = os.path.join(self.server.folder, parts[-1]) if len(parts) == 2 else ""
        if not os.path.isfile(path) or parts[1] != parts[0] + ".apk":
            return self.send(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        start = 0
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and rng.endswith("-"):
            start = int(rng[6:-1])
        if start >= len(data) and start > 0:
            return self.send(416, b"", "text/plain")
        self.send_response(206 if start else 200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data) - start))
        if start:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))
        self.end_headers()
        body = data[start:]
        if self.server.cut is not None:
            body, self.server.cut = body[:self.server.cut], None
            self.close_connection = True
        self.wfile.write(body)

    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    p = argparse.ArgumentParser(description="Serves a folder of <tag>.apk files as releases.")
    p.add_argument("folder")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--cut", type=int, help="close the first download after this many bytes")
    a = p.parse_args()
    server = HTTPServer(("127.0.0.1", a.port), Handler)
    server.folder, server.cut = a.folder, a.cut
    print("-Dwwe12.releases.host=http://127.0.0.1:%d" % a.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

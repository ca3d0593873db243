#!/usr/bin/python3
"""STAND-IN for the exhibition gallery's ingestion server (not the real gallery).

    stubs/gallery.py [--port 8765] [--token staff-token] [--dir gallery-data]
                     [--max-bytes 26214400] [--disabled]

Serves what EventUploadClient calls under any base path: GET <base>/ping answers the limits;
POST <base>/entries takes the multipart form (caption, speaker_name, published, duration_sec,
audio) and keeps each entry in --dir as <id>.wav and <id>.json. A wrong Bearer token gets 401,
a file over the limit 413, audio that is not a WAV 415, and --disabled 503, each with the JSON
code EventUploadClient maps. Point the app at it with DORTEREL_EVENT_ENDPOINT (see README).
"""
import argparse
import json
import os
import uuid
from email.parser import BytesParser
from email.policy import default
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + ARGS.token:
            return True
        self.reply(401, {"ok": False, "code": "UNAUTHORIZED"})
        return False

    def do_GET(self):
        if not self.path.endswith("/ping"):
            self.reply(404, {"ok": False, "code": "NOT_FOUND"})
        elif self.authorized():
            self.reply(200, {"ok": True, "max_file_bytes": ARGS.max_bytes})

    def do_POST(self):
        if not self.path.endswith("/entries"):
            self.reply(404, {"ok": False, "code": "NOT_FOUND"})
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if not self.authorized():
            return
        if ARGS.disabled:
            self.reply(503, {"ok": False, "code": "INGEST_DISABLED"})
            return
        form = BytesParser(policy=default).parsebytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode("latin-1") + b"\r\n\r\n" + body)
        fields = {}
        for part in form.iter_parts():
            fields[part.get_param("name", header="content-disposition")] = part.get_payload(decode=True)
        caption = fields.get("caption", b"").decode("utf-8").strip()
        audio = fields.get("audio", b"")
        if not caption or len(caption) > 500:
            self.reply(400, {"ok": False, "code": "INVALID_CAPTION"})
        elif len(audio) > ARGS.max_bytes:
            self.reply(413, {"ok": False, "code": "FILE_TOO_LARGE"})
        elif audio[:4] != b"RIFF" or audio[8:12] != b"WAVE":
            self.reply(415, {"ok": False, "code": "INVALID_AUDIO_TYPE"})
        else:
            entry = {"id": uuid.uuid4().hex, "caption": caption,
                     "speaker_name": fields.get("speaker_name", b"").decode("utf-8"),
                     "published": 1 if fields.get("published") == b"1" else 0,
                     "duration_sec": float(fields.get("duration_sec", b"0")), "bytes": len(audio)}
            with open(os.path.join(ARGS.dir, entry["id"] + ".wav"), "wb") as f:
                f.write(audio)
            with open(os.path.join(ARGS.dir, entry["id"] + ".json"), "w", encoding="utf-8") as f:
                json.dump(entry, f, ensure_ascii=False)
            print("entry %s: %s (%d bytes)" % (entry["id"], caption, len(audio)), flush=True)
            self.reply(201, {"ok": True, "entry": entry})


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--token", default="staff-token")
    p.add_argument("--dir", default="gallery-data")
    p.add_argument("--max-bytes", type=int, default=25 * 1024 * 1024)
    p.add_argument("--disabled", action="store_true")
    ARGS = p.parse_args()
    os.makedirs(ARGS.dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("gallery stand-in on http://127.0.0.1:%d/api/event/app/" % server.server_port, flush=True)
    server.serve_forever()


main()

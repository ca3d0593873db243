#!/usr/bin/python3
"""STAND-IN for the native TTS engine (libaudiocpp_server.so / libzonos3_server.so).

Not the real engine: it synthesizes no speech. It is exec'd the way ServerProcess execs the real
one (--config <json> --model-spec-override <dir> --cors-origins * --log), binds the config's host
and port, answers GET /health and POST /v1/audio/speech with a 16-bit mono tone whose length
follows the input text, and streams PCM as SSE events for ZONOS3-Mini requests with
response_format pcm and stream_format sse. It exits when its stdin closes, so it never outlives
the JVM that started it.
"""
import base64
import json
import math
import os
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SECONDS_PER_CHAR = 0.12
WORK_SECONDS_PER_CHAR = 0.004


def arg(name):
    return sys.argv[sys.argv.index(name) + 1] if name in sys.argv else None


def load():
    with open(arg("--config"), encoding="utf-8") as f:
        config = json.load(f)
    specs = {}
    spec_dir = arg("--model-spec-override")
    for model in config["models"]:
        family = model["family"]
        if family not in specs:
            with open(os.path.join(spec_dir, family + ".json"), encoding="utf-8") as f:
                specs[family] = json.load(f)
        with open(model["path"], "rb") as f:
            if f.read(4) != b"GGUF":
                raise SystemExit("model is not GGUF: " + model["path"])
    return config, specs


CONFIG, SPECS = load()
MODELS = {m["id"]: m for m in CONFIG["models"]}
THREADS = int(CONFIG.get("threads", 4))


def tone(text, seed, rate):
    """PCM16 mono: one tone per character, its pitch taken from the character and the seed."""
    frames_per_char = int(rate * SECONDS_PER_CHAR)
    out = bytearray()
    for i, ch in enumerate(text):
        freq = 180 + (ord(ch) * 7 + seed) % 320
        for n in range(frames_per_char):
            envelope = math.sin(math.pi * n / frames_per_char)
            out += struct.pack("<h", int(9000 * envelope * math.sin(2 * math.pi * freq * n / rate)))
    return bytes(out)


def wav(pcm, rate):
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def work_seconds(text):
    # The stand-in's "compute" time: fastest at 4 threads, so thread tuning has a best count.
    return len(text) * WORK_SECONDS_PER_CHAR * (1 + abs(THREADS - 4) * 0.25)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        print("[http] " + fmt % args, flush=True)

    def reply(self, status, body, content_type="application/json"):
        if isinstance(body, dict):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/health":
            self.reply(200, {"status": "ok"})
        else:
            self.reply(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/v1/audio/speech":
            self.reply(404, {"error": "not found"})
            return
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))))
        except ValueError:
            self.reply(400, {"error": "bad json"})
            return
        model = MODELS.get(req.get("model"))
        if model is None:
            self.reply(404, {"error": "unknown model " + str(req.get("model"))})
            return
        text = str(req.get("input", ""))
        options = req.get("options") or {}
        if not text.strip():
            self.reply(400, {"error": "empty input"})
            return
        if model["task"] == "clon":
            ref = options.get("speaker_embedding_file") or req.get("voice_ref")
            if not ref or not os.path.isfile(ref):
                self.reply(400, {"error": "voice reference not found"})
                return
        seed = int(options.get("seed", 0))
        rate = int(SPECS[model["family"]].get("sample_rate", 48000))
        time.sleep(work_seconds(text))
        pcm = tone(text, seed, rate)
        if req.get("response_format") == "pcm" and req.get("stream_format") == "sse":
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.end_headers()
            step = rate // 5 * 2
            for at in range(0, len(pcm), step):
                event = {"type": "speech.audio.delta",
                         "audio": base64.b64encode(pcm[at:at + step]).decode("ascii")}
                self.wfile.write(("data: " + json.dumps(event) + "\n\n").encode("ascii"))
                self.wfile.flush()
            self.wfile.write(b'data: {"type": "speech.audio.done"}\n\ndata: [DONE]\n\n')
            return
        self.reply(200, wav(pcm, rate), "audio/wav")


def exit_when_stdin_closes():
    sys.stdin.buffer.read()
    os._exit(0)


def main():
    host, port = CONFIG.get("host", "127.0.0.1"), int(CONFIG.get("port", 8080))
    try:
        server = ThreadingHTTPServer((host, port), Handler)
    except OSError as e:
        print("error: could not bind to %s:%d: %s" % (host, port, e), flush=True)
        sys.exit(1)
    cores = sorted(os.sched_getaffinity(0))
    print("[affinity] before=%s after=[%s]" % (cores, ",".join(map(str, cores))), flush=True)
    print("stand-in engine: %d model(s), %d threads, listening on http://%s:%d"
          % (len(MODELS), THREADS, host, port), flush=True)
    threading.Thread(target=exit_when_stdin_closes, daemon=True).start()
    server.serve_forever()


main()

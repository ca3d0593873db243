#!/usr/bin/python3
"""STAND-IN for the native speaker encoder (libkoeawase_speaker.so).

Not the real encoder: called as SpeakerEmbeddings calls it
(<encoder.gguf> <reference.wav> <out.npy> <threads>), it checks that the encoder is a GGUF file
and the reference a PCM WAV, and writes a float32 .npy of 256 values computed from the
reference's samples (their level in 256 equal slices), so another voice gives another embedding.
"""
import struct
import sys

DIM = 256


def samples(path):
    with open(path, "rb") as f:
        data = f.read()
    if len(data) < 44 or data[:4] != b"RIFF" or data[8:12] != b"WAVE":
        raise SystemExit("not a WAV file: " + path)
    at = data.find(b"data", 12)
    if at < 0:
        raise SystemExit("WAV has no data chunk: " + path)
    pcm = data[at + 8:]
    return struct.unpack("<%dh" % (len(pcm) // 2), pcm[:len(pcm) // 2 * 2])


def main():
    encoder, reference, output = sys.argv[1:4]
    with open(encoder, "rb") as f:
        if f.read(4) != b"GGUF":
            raise SystemExit("encoder is not GGUF: " + encoder)
    values = samples(reference)
    if not values:
        raise SystemExit("WAV has no samples: " + reference)
    size = max(1, len(values) // DIM)
    vector = []
    for i in range(DIM):
        part = values[i * size:(i + 1) * size] or (0,)
        vector.append(sum(abs(v) for v in part) / len(part) / 32768.0)
    header = "{'descr': '<f4', 'fortran_order': False, 'shape': (%d,), }" % DIM
    header += " " * (127 - 10 - len(header)) + "\n"
    with open(output, "wb") as f:
        f.write(b"\x93NUMPY\x01\x00" + struct.pack("<H", len(header)) + header.encode("ascii"))
        f.write(struct.pack("<%df" % DIM, *vector))


main()

#!/usr/bin/env python3
"""Stand-in for the speech web service (https://fanyi.baidu.com/gettts), which can't be reached
from here. It is an HTTPS proxy: the app's JVM is pointed at it with https.proxyHost/Port, and a
CONNECT to any host is answered here with TLS under this stand-in's own certificate (trusted through
javax.net.ssl.trustStore). GET /gettts?lan=..&text=..&spd=.. is answered with the text spoken by
Debian's espeak-ng as WAV; spd 2, 3, 4 are slow, normal, fast.

usage: tts_server.py PORT CERT KEY
"""
import socketserver
import ssl
import subprocess
import sys
import tempfile
from urllib.parse import parse_qs, urlsplit

SPEEDS = {"2": 120, "3": 160, "4": 200}


def speak(text, spd):
    with tempfile.NamedTemporaryFile(suffix=".wav") as wav:
        subprocess.run(["espeak-ng", "-v", "cmn", "-s", str(SPEEDS.get(spd, 160)), "-w", wav.name, text],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        return open(wav.name, "rb").read()


def read_head(f):
    lines = []
    while True:
        line = f.readline()
        if not line or line in (b"\r\n", b"\n"):
            return lines
        lines.append(line.decode("latin-1").strip())


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        head = read_head(self.rfile)
        if not head:
            return
        method, target, _ = head[0].split(" ", 2)
        if method == "CONNECT":
            self.wfile.write(b"HTTP/1.1 200 Connection established\r\n\r\n")
            self.wfile.flush()
            tls = self.server.context.wrap_socket(self.connection, server_side=True)
            rfile, wfile = tls.makefile("rb"), tls.makefile("wb")
            head = read_head(rfile)
            if not head:
                return
            method, target, _ = head[0].split(" ", 2)
            self.answer(target, wfile)
            wfile.flush()
            tls.close()
        else:
            self.answer(target, self.wfile)

    def answer(self, target, out):
        url = urlsplit(target)
        query = parse_qs(url.query)
        if url.path != "/gettts" or "text" not in query:
            out.write(b"HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            return
        body = speak(query["text"][0], query.get("spd", ["3"])[0])
        out.write(b"HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: %d\r\nConnection: close\r\n\r\n" % len(body))
        out.write(body)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = Server(("127.0.0.1", port), Handler)
    server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.context.load_cert_chain(cert, key)
    print("speech stand-in on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()

#!/usr/bin/env python3
"""Stand-in for the central computer, which is a server that commands screens and is not rebuilt
here. It answers the app's protocol from a folder of data: python3 stubs/central.py DIR

- HTTP 8765: GET /api/sync answers DIR/campaigns.json (settings and campaigns; each file lies
  under DIR/KEY/NAME and gets its size, mtime and url here), the time, a licence that always
  refuses and the command queued for that screen; GET /api/cmd long-polls for that command;
  /files/KEY/NAME serves the files. Each sync is printed.
- UDP 8766: answers the app's discovery probe.
- Lines on standard input: start NAME, stop NAME, restart NAME queue a command for a screen;
  scan HOST sends the scan packet to HOST:8767 and prints the reply.
"""
import json
import os
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

ROOT = sys.argv[1]
queued = {}  # screen name -> command, handed out once
changed = threading.Condition()


def take(screen, wait=0):
    with changed:
        changed.wait_for(lambda: screen in queued, wait)
        return queued.pop(screen, None)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        screen = query.get('screen', '')
        if url.path == '/api/sync':
            with open(os.path.join(ROOT, 'campaigns.json'), encoding='utf-8') as f:
                doc = json.load(f)
            for c in doc['campaigns']:
                for f in c.get('files', []):
                    st = os.stat(os.path.join(ROOT, c['key'], f['name']))
                    f.update(size=st.st_size, mtime=int(st.st_mtime),
                             url='/files/%s/%s' % (quote(c['key']), quote(f['name'])))
            print('sync screen=%s version=%s running=%s'
                  % (screen, query.get('version'), query.get('running')), flush=True)
            doc.update(now=int(time.time() * 1000), license={'valid': False}, command=take(screen))
            self.answer(200, 'application/json', json.dumps(doc, ensure_ascii=False).encode())
        elif url.path == '/api/cmd':
            # Answers within the app's 40 s read timeout.
            body = json.dumps({'command': take(screen, 30)}).encode()
            self.answer(200, 'application/json', body)
        elif url.path.startswith('/files/'):
            parts = [unquote(p) for p in url.path[len('/files/'):].split('/')]
            with open(os.path.join(ROOT, *parts), 'rb') as f:
                self.answer(200, 'application/octet-stream', f.read())
        else:
            self.answer(404, 'text/plain', b'not found')

    def answer(self, code, mime, body):
        self.send_response(code)
        self.send_header('Content-Type', mime)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def discovery():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(('', 8766))
    while True:
        data, sender = sock.recvfrom(256)
        if data.startswith(b'ITNOW-SIGNAGE?'):
            sock.sendto(b'ITNOW-SIGNAGE!', sender)


def scan(host):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as sock:
        sock.settimeout(3)
        sock.sendto(b'ITNOW-SCAN', (host, 8767))
        try:
            print('scan reply: ' + sock.recvfrom(4096)[0].decode(), flush=True)
        except socket.timeout:
            print('scan: no reply from ' + host, flush=True)


server = ThreadingHTTPServer(('', 8765), Handler)
threading.Thread(target=server.serve_forever, daemon=True).start()
threading.Thread(target=discovery, daemon=True).start()
print('central on port 8765, data from ' + ROOT, flush=True)
for line in sys.stdin:
    word, _, arg = line.strip().partition(' ')
    if word in ('start', 'stop', 'restart'):
        with changed:
            queued[arg] = word
            changed.notify_all()
        print('queued %s for %s' % (word, arg), flush=True)
    elif word == 'scan':
        scan(arg)
threading.Event().wait()

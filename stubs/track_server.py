#!/usr/bin/env python3
"""Stand-in for the albums' track server, which can't be had.

Serves stubs/tracks/<album id>/<n>.mp3 as http://127.0.0.1:<port>/<album id>/<n>.mp3
(Content-Type audio/mpeg); anything else is 404. Port 8080 unless argv[1] gives another.
Usage: python3 stubs/track_server.py [port]
"""

import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TRACKS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks")
TRACK_PATH = re.compile(r"^/(\d+)/(\d+)\.mp3$")


class TrackHandler(BaseHTTPRequestHandler):
	def do_GET(self):
		match = TRACK_PATH.match(self.path.split("?", 1)[0])
		path = os.path.join(TRACKS, match.group(1), match.group(2) + ".mp3") if match else None
		if path is None or not os.path.isfile(path):
			self.send_error(404)
			return
		with open(path, "rb") as f:
			data = f.read()
		self.send_response(200)
		self.send_header("Content-Type", "audio/mpeg")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
	server = ThreadingHTTPServer(("127.0.0.1", port), TrackHandler)
	print("track server on http://127.0.0.1:%d/ serving %s" % (port, TRACKS), flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass

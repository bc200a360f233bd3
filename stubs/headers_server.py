# Stand-in for a training site's web server that shows what the page browser sends: serves a folder like
# `python3 -m http.server` and prints each request's path with its Cookie header.
# Usage: python3 stubs/headers_server.py PORT FOLDER
import functools, http.server, sys

class Handler(http.server.SimpleHTTPRequestHandler):
    def log_request(self, code='-', size='-'):
        print('%s %s Cookie: %s' % (self.command, self.path, self.headers.get('Cookie')), flush=True)

http.server.ThreadingHTTPServer(('', int(sys.argv[1])), functools.partial(Handler, directory=sys.argv[2])).serve_forever()

#!/usr/bin/env python3
# Stand-in for the remote alert server that AvisoRemoto posts to, for trying the app on this
# machine: it keeps the sign-ups in memory and prints the alarms instead of warning anybody.
# Use: python3 stubs/servidor_aviso.py PORT (listens on 127.0.0.1).
import json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

altas = {}  # codigo -> {"clave": ..., "receptores": {email: nombre}}


class Aviso(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            c = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            estado, r = self.alta(c) if c.get("accion") == "alta" else \
                self.alarma(c) if c.get("accion") == "alarma" else (400, {"error": "accion"})
        except (ValueError, AttributeError):
            estado, r = 400, {"error": "json"}
        cuerpo = json.dumps(r).encode()
        self.send_response(estado)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def alta(self, c):
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", str(c.get("email", ""))):
            return 400, {"error": "email"}
        a = altas.setdefault(c.get("codigo"), {"clave": c.get("clave"), "receptores": {}})
        if a["clave"] != c.get("clave"):
            return 403, {"error": "clave"}
        a["receptores"][c["email"]] = c.get("nombre", "")
        return 200, {"ok": True, "receptores": len(a["receptores"])}

    def alarma(self, c):
        a = altas.get(c.get("codigo"))
        if a is None:
            return 404, {"error": "codigo"}
        if a["clave"] != c.get("clave"):
            return 403, {"error": "clave"}
        print("alarma", c["codigo"], repr(c.get("texto")), c.get("lat"), c.get("lon"),
              "prueba" if c.get("prueba") else "real", flush=True)
        return 200, {"ok": True, "receptores": len(a["receptores"])}

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    s = HTTPServer(("127.0.0.1", int(sys.argv[1])), Aviso)
    print("escuchando", flush=True)
    s.serve_forever()

#!/usr/bin/env python3
"""Stand-in for the waste collection backend API and the app's release server.

The real backend can't be had here; this small server lets the app be tried against something
real. It keeps its data in memory, seeded at start, and serves the routes the app calls:

  POST  /api/waste_collection/mobile_terminals/waste_submissions/verify_qr_code
  GET   /api/waste_collection/mobile_terminals/waste_submissions/{id}
  PATCH /api/waste_collection/mobile_terminals/waste_submissions/{id}
  GET   /app/release.json     release manifest (sha256 and size computed from the file served)
  GET   /app/<apk file>       the update file, stubs/sorthub-update.apk

Usage: python3 stubs/backend.py PORT [RELEASE_VERSION_CODE]
"""
import copy
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SUBMISSIONS = "/api/waste_collection/mobile_terminals/waste_submissions"
APK = os.path.join(os.path.dirname(os.path.abspath(__file__)), "sorthub-update.apk")

KG = {"id": "kg", "name": "Kilogram", "unit": "kg"}
PCS = {"id": "ks", "name": "Kus", "unit": "ks"}
PAPER = {"id": "cat-paper", "name": "Papír", "description": "Noviny, časopisy, kartony."}
HAZARD = {"id": "cat-hazard", "name": "Nebezpečný odpad", "description": "Oleje, barvy, baterie.",
          "dangerous": True}


def waste_type(type_id, name, category, unit, **extra):
    return dict({"id": type_id, "name": name, "code": type_id.upper(), "waste_type_category": category,
                 "waste_type_unit": unit}, **extra)


CATALOGUE = [
    waste_type("paper", "Papír", PAPER, KG),
    waste_type("cardboard", "Lepenka", PAPER, KG),
    waste_type("oil", "Motorový olej", HAZARD, KG),
    waste_type("tyres", "Pneumatiky", None, PCS),
    waste_type("electro", "Elektrozařízení", None, PCS, dangerous=True),
    waste_type("asbestos", "Azbest", HAZARD, KG, enabled=False),
]
TYPES = {t["id"]: t for t in CATALOGUE}
YARD = {"id": "yard-1", "name": "Sběrný dvůr Planá"}
PLANA = {"id": 560952, "name": "Planá"}


def submission(sub_id, user, plate, items):
    return {
        "id": sub_id, "associated_license_plate": plate, "license_plate": None,
        "nia_user": {"id": user["id"], "name": user["name"]}, "collection_yard": YARD,
        "ruian_municipality": PLANA, "state": "prepared", "arrived_at": None, "applied_at": None,
        "items": [{"id": f"{sub_id}-{i}", "waste_type": TYPES[t], "value": v} for i, (t, v) in enumerate(items)],
    }


NOVAK = {"id": "user-1", "name": "Jan Novák"}
DVORAK = {"id": "user-2", "name": "Eva Dvořáková"}
SVOBODA = {"id": "user-3", "name": "Petr Svoboda"}

# Visitors by the code on their QR card; a reason marks a blocked visitor.
VISITORS = {
    "NOVAK-1": {"user": NOVAK, "card": {"id": "card-1", "name": "Karta občana", "number": "000123"},
                "submission": "sub-1"},
    "DVORAK-2": {"user": DVORAK, "card": None, "submission": "sub-2"},
    "SVOBODA-3": {"user": SVOBODA, "card": None, "submission": "sub-3",
                  "reason": "Roční limit odpadu byl vyčerpán."},
}
STORE = {
    "sub-1": submission("sub-1", NOVAK, "1AB 2345", [("paper", 12.5), ("oil", 4)]),
    "sub-2": submission("sub-2", DVORAK, None, []),
    "sub-3": submission("sub-3", SVOBODA, "2CD 6789", []),
}


def verify(request):
    visitor = VISITORS.get(request.get("qrcode") or "")
    if visitor is None:
        return {"verification": {"allowed": False, "message": "Neznámý QR kód."}}
    reason = visitor.get("reason")
    return {
        "verification": {"allowed": reason is None, "message": reason},
        "nia_user": visitor["user"],
        "user_card": visitor["card"],
        "waste_submission": STORE[visitor["submission"]],
        "waste_types_list": CATALOGUE,
    }


def apply_patch(stored, payload):
    for key in ("license_plate", "associated_license_plate", "arrived_at", "applied_at"):
        stored[key] = payload.get(key)
    items = payload.get("items") or []
    unknown = [i["waste_type_id"] for i in items if i["waste_type_id"] not in TYPES]
    if unknown:
        return f"Neznámý druh odpadu: {', '.join(unknown)}"
    stored["items"] = [{"id": f"{stored['id']}-{n}", "waste_type": TYPES[i["waste_type_id"]], "value": i.get("value")}
                       for n, i in enumerate(items)]
    return None


class Handler(BaseHTTPRequestHandler):
    release_version_code = 2

    def reply(self, status, body=None, data=None, content_type="application/json"):
        if body is not None:
            data = json.dumps(body, ensure_ascii=False).encode()
        data = data or b""
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def submission_id(self):
        prefix = SUBMISSIONS + "/"
        return self.path[len(prefix):] if self.path.startswith(prefix) else None

    def do_GET(self):
        if self.path == "/app/release.json":
            with open(APK, "rb") as f:
                data = f.read()
            code = self.release_version_code
            return self.reply(200, {
                "version_code": code, "version_name": f"1.{code - 1}",
                "apk_url": f"http://{self.headers['Host']}/app/{os.path.basename(APK)}",
                "sha256": hashlib.sha256(data).hexdigest(), "size": len(data),
                "notes": "Opravy a vylepšení.",
            })
        if self.path == "/app/" + os.path.basename(APK):
            with open(APK, "rb") as f:
                return self.reply(200, data=f.read(), content_type="application/vnd.android.package-archive")
        stored = STORE.get(self.submission_id())
        if stored is None:
            return self.reply(404, {"error": "not found"})
        self.reply(200, {"body": {"waste_submission": stored}})

    def do_POST(self):
        request = self.read_json()
        if self.path != SUBMISSIONS + "/verify_qr_code":
            return self.reply(404, {"error": "not found"})
        if not isinstance(request, dict):
            return self.reply(400, {"error": "bad request"})
        self.reply(200, {"body": verify(request)})

    def do_PATCH(self):
        request = self.read_json()
        stored = STORE.get(self.submission_id())
        if stored is None:
            return self.reply(404, {"error": "not found"})
        payload = request.get("waste_submission") if isinstance(request, dict) else None
        if not isinstance(payload, dict):
            return self.reply(400, {"error": "bad request"})
        updated = copy.deepcopy(stored)
        error = apply_patch(updated, payload)
        if error:
            return self.reply(400, {"error": error})
        STORE[stored["id"]] = updated
        self.reply(200, {"body": {"waste_submission": updated}})


if __name__ == "__main__":
    if len(sys.argv) > 2:
        Handler.release_version_code = int(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"backend stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()

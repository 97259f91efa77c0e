# Stand-in for SharePoint Online as seen through Microsoft Graph v1.0: it serves one local folder
# tree as the default document library ("Documents", addressed as Shared%20Documents) of any site,
# through the calls SharePointDiscoveryProvider makes (site by path, the site's drives, children of
# a folder by path or by item id), and serves the pre-authenticated download addresses it hands out.
# Graph calls need "Authorization: Bearer <token>"; otherwise 401 with a Graph error body.
# Usage: python3 stubs/sharepoint.py <port> <folder> <token>
import base64
import hashlib
import json
import mimetypes
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

PORT, ROOT, TOKEN = int(sys.argv[1]), os.path.realpath(sys.argv[2]), sys.argv[3]
PAGE_SIZE = 200  # Graph's default page size for children


def b64(text):
    return base64.urlsafe_b64encode(text.encode()).decode().rstrip("=")


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4)).decode()


def tempauth(item_id):
    return hashlib.sha256((TOKEN + item_id).encode()).hexdigest()[:32]


class GraphError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def local(rel):
    path = os.path.realpath(os.path.join(ROOT, rel))
    if path != ROOT and not path.startswith(ROOT + os.sep) or not os.path.exists(path):
        raise GraphError(404, "itemNotFound", "The resource could not be found.")
    return path


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive with Content-Length, as the real server

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % PORT)

    def send(self, status, body, headers):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, status, obj):
        self.send(status, json.dumps(obj).encode(), {"Content-Type": "application/json"})

    def do_GET(self):
        url = urlsplit(self.path)
        try:
            if url.path.startswith("/download/"):
                self.download(url)
                return
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or not auth[7:].strip():
                raise GraphError(401, "InvalidAuthenticationToken", "Access token is empty.")
            if auth[7:].strip() != TOKEN:
                raise GraphError(401, "InvalidAuthenticationToken", "Access token validation failure.")
            if not url.path.startswith("/v1.0/"):
                raise GraphError(400, "BadRequest", "Invalid version.")
            self.json(200, self.graph(url.path[len("/v1.0/"):], parse_qs(url.query)))
        except GraphError as e:
            self.json(e.status, {"error": {"code": e.code, "message": e.message,
                                           "innerError": {"request-id": str(uuid.uuid4())}}})

    def graph(self, path, query):
        parts = path.split("/")
        # sites/{hostname}:/{server-relative-path}
        if parts[0] == "sites" and len(parts) >= 3 and parts[1].endswith(":"):
            host, site_path = unquote(parts[1][:-1]), "/".join(unquote(p) for p in parts[2:])
            return {"id": "%s,%s,%s" % (host, b64(site_path), uuid.uuid5(uuid.NAMESPACE_URL, host + "/" + site_path)),
                    "name": site_path.split("/")[-1], "displayName": site_path.split("/")[-1],
                    "webUrl": "https://%s/%s" % (host, quote(site_path))}
        # sites/{site-id}/drives
        if parts[0] == "sites" and len(parts) == 3 and parts[2] == "drives":
            fields = unquote(parts[1]).split(",")
            if len(fields) != 3:
                raise GraphError(400, "invalidRequest", "Invalid hostname for this tenancy")
            host, site_path = fields[0], unb64(fields[1])
            return {"value": [{"id": "b!" + b64(host + "," + site_path), "driveType": "documentLibrary",
                               "name": "Documents",
                               "webUrl": "https://%s/%s/Shared%%20Documents" % (host, quote(site_path))}]}
        # drives/{drive-id}/root/children, drives/{drive-id}/root:/{path}:/children,
        # drives/{drive-id}/items/{item-id}/children
        if parts[0] == "drives" and len(parts) >= 4 and parts[1].startswith("b!") and parts[-1] == "children":
            rest = parts[2:-1]
            if rest == ["root"]:
                rel = ""
            elif rest[0] == "root:" and rest[-1].endswith(":"):
                rest = rest[1:-1] + [rest[-1][:-1]]
                rel = "/".join(unquote(p) for p in rest)
            elif rest[0] == "items" and len(rest) == 2:
                try:
                    rel = unb64(rest[1][2:]) if rest[1].startswith("01") else None
                except ValueError:
                    rel = None
                if rel is None:
                    raise GraphError(404, "itemNotFound", "The resource could not be found.")
            else:
                raise GraphError(400, "invalidRequest", "Invalid request")
            return self.children(parts[1], rel, query)
        raise GraphError(400, "invalidRequest", "Invalid request")

    def children(self, drive_id, rel, query):
        path = local(rel)
        names = sorted(os.listdir(path)) if os.path.isdir(path) else []
        skip = int(query.get("$skiptoken", ["0"])[0])
        items = []
        for name in names[skip:skip + PAGE_SIZE]:
            item_rel = name if not rel else rel + "/" + name
            full = os.path.join(path, name)
            item = {"id": "01" + b64(item_rel), "name": name,
                    "parentReference": {"driveId": drive_id, "path": "/drive/root:/" + quote(rel)}}
            if os.path.isdir(full):
                item["folder"] = {"childCount": len(os.listdir(full))}
            else:
                item["size"] = os.path.getsize(full)
                item["file"] = {"mimeType": mimetypes.guess_type(name)[0] or "application/octet-stream"}
                item["@microsoft.graph.downloadUrl"] = "%s/download/%s?tempauth=%s" % (
                    self.base(), item["id"], tempauth(item["id"]))
            items.append(item)
        result = {"value": items}
        if skip + PAGE_SIZE < len(names):
            result["@odata.nextLink"] = "%s%s?$skiptoken=%d" % (self.base(), urlsplit(self.path).path, skip + PAGE_SIZE)
        return result

    def download(self, url):
        item_id = url.path[len("/download/"):]
        if parse_qs(url.query).get("tempauth", [""])[0] != tempauth(item_id):
            self.send(401, b"Unauthorized", {"Content-Type": "text/plain"})
            return
        try:
            path = local(unb64(item_id[2:]))
        except (GraphError, ValueError):
            self.send(404, b"Not found", {"Content-Type": "text/plain"})
            return
        with open(path, "rb") as f:
            data = f.read()
        name = os.path.basename(path)
        self.send(200, data, {"Content-Type": mimetypes.guess_type(name)[0] or "application/octet-stream",
                              "Content-Disposition": 'attachment; filename="%s"' % name.replace('"', "")})


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()

# Stand-in for a Qdrant vector database server (REST API), in memory.
# Usage: python3 stubs/qdrant.py <port>
# Speaks only the calls texto's Qdrant client makes:
#   GET  /collections/{c}                 exists? (404 when not)
#   PUT  /collections/{c}                 create: named dense vectors {name: {size, distance: Cosine}},
#                                         optional sparse_vectors {name: {}}
#   PUT  /collections/{c}/points          upsert points {id (UUID), vector {name: dense | {indices, values}}, payload}
#   POST /collections/{c}/points/query    query (dense list or sparse {indices, values}) with "using",
#                                         or prefetch list fused with {"fusion": "rrf"}; limit, with_payload
#   POST /collections/{c}/points/scroll   filter must [{key, match {value}} | {key, range {gte, lte, gt, lt}}],
#                                         limit, offset, with_payload
# Scores: cosine for dense vectors, dot product over shared indices for sparse vectors (only points
# sharing an index match), RRF as Qdrant computes it: sum over prefetches of 1 / (k + position),
# position from 0, k = 2.
import json
import math
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RRF_K = 2
collections = {}


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def point_id(value):
    if isinstance(value, int) and value >= 0:
        return value
    try:
        return str(uuid.UUID(str(value)))
    except ValueError:
        raise ApiError(400, "Format error in JSON body: value %s is not a valid point ID" % value)


def cosine(a, b):
    na = math.sqrt(sum(x * x for x in a))
    nb = math.sqrt(sum(x * x for x in b))
    if na == 0 or nb == 0:
        return 0.0
    return sum(x * y for x, y in zip(a, b)) / (na * nb)


def sparse_dot(query, vector):
    weights = dict(zip(vector["indices"], vector["values"]))
    shared = [i for i in query["indices"] if i in weights]
    if not shared:
        return None
    q = dict(zip(query["indices"], query["values"]))
    return sum(q[i] * weights[i] for i in shared)


def get_collection(name):
    if name not in collections:
        raise ApiError(404, "Not found: Collection `%s` doesn't exist!" % name)
    return collections[name]


def check_vector(coll, name, value):
    if name in coll["dense"]:
        if not isinstance(value, list):
            raise ApiError(400, "Wrong input: Conversion between sparse and regular vectors failed")
        size = coll["dense"][name]
        if len(value) != size:
            raise ApiError(400, "Wrong input: Vector dimension error: expected dim: %d, got %d" % (size, len(value)))
    elif name in coll["sparse"]:
        if not isinstance(value, dict) or len(value.get("indices", [])) != len(value.get("values", [])):
            raise ApiError(400, "Wrong input: Conversion between sparse and regular vectors failed")
    else:
        raise ApiError(400, "Wrong input: Not existing vector name error: %s" % name)


def search(coll, req):
    """Ranked [(id, score)] for one query with "using"."""
    using = req.get("using", "")
    query = req["query"]
    check_vector(coll, using, query)
    scored = []
    for pid, point in coll["points"].items():
        vector = point["vector"].get(using)
        if vector is None:
            continue
        if using in coll["dense"]:
            scored.append((pid, cosine(query, vector)))
        else:
            score = sparse_dot(query, vector)
            if score is not None:
                scored.append((pid, score))
    scored.sort(key=lambda s: -s[1])
    return scored[:req.get("limit", 10)]


def query_points(coll, req):
    prefetch = req.get("prefetch")
    if prefetch:
        if isinstance(prefetch, dict):
            prefetch = [prefetch]
        if req.get("query") != {"fusion": "rrf"}:
            raise ApiError(400, "stand-in supports only {\"fusion\": \"rrf\"} over prefetches")
        fused = {}
        for sub in prefetch:
            for position, (pid, _) in enumerate(search(coll, sub)):
                fused[pid] = fused.get(pid, 0.0) + 1.0 / (RRF_K + position)
        ranked = sorted(fused.items(), key=lambda s: -s[1])[:req.get("limit", 10)]
    else:
        ranked = search(coll, req)
    return {"points": [result_point(coll, pid, req, score) for pid, score in ranked]}


def result_point(coll, pid, req, score=None):
    out = {"id": pid, "version": 0}
    if score is not None:
        out["score"] = score
    if req.get("with_payload"):
        out["payload"] = coll["points"][pid]["payload"]
    return out


def field(payload, key):
    value = payload
    for part in key.split("."):
        if not isinstance(value, dict) or part not in value:
            return None
        value = value[part]
    return value


def matches(payload, condition):
    value = field(payload, condition["key"])
    if "match" in condition:
        return value is not None and value == condition["match"]["value"]
    if "range" in condition:
        if not isinstance(value, (int, float)) or isinstance(value, bool):
            return False
        r = condition["range"]
        return (("gte" not in r or value >= r["gte"]) and ("lte" not in r or value <= r["lte"])
                and ("gt" not in r or value > r["gt"]) and ("lt" not in r or value < r["lt"]))
    raise ApiError(400, "stand-in supports only match and range conditions")


def scroll(coll, req):
    must = (req.get("filter") or {}).get("must", [])
    limit = req.get("limit", 10)
    ids = sorted(coll["points"], key=str)
    if req.get("offset") is not None:
        start = point_id(req["offset"])
        ids = [pid for pid in ids if str(pid) >= str(start)]
    selected = [pid for pid in ids if all(matches(coll["points"][pid]["payload"], c) for c in must)]
    page = selected[:limit]
    next_offset = selected[limit] if len(selected) > limit else None
    return {"points": [result_point(coll, pid, req) for pid in page], "next_page_offset": next_offset}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive with Content-Length, as the real server

    def do_GET(self):
        self.handle_call("GET")

    def do_PUT(self):
        self.handle_call("PUT")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length)) if length else {}
            parts = self.path.split("?")[0].strip("/").split("/")
            if len(parts) < 2 or parts[0] != "collections":
                raise ApiError(404, "Not found: " + self.path)
            name = parts[1]
            action = "/".join(parts[2:])
            if method == "GET" and action == "":
                coll = get_collection(name)
                result = {"status": "green", "points_count": len(coll["points"])}
            elif method == "PUT" and action == "":
                if name in collections:
                    raise ApiError(400, "Wrong input: Collection `%s` already exists!" % name)
                vectors = body.get("vectors", {})
                collections[name] = {
                    "dense": {n: v["size"] for n, v in vectors.items()},
                    "sparse": set(body.get("sparse_vectors", {})),
                    "points": {},
                }
                result = True
            elif method == "PUT" and action == "points":
                coll = get_collection(name)
                points = []
                for p in body["points"]:
                    for vname, value in p["vector"].items():
                        check_vector(coll, vname, value)
                    points.append((point_id(p["id"]), p))
                for pid, p in points:
                    coll["points"][pid] = {"vector": p["vector"], "payload": p.get("payload") or {}}
                result = {"operation_id": 0, "status": "completed"}
            elif method == "POST" and action == "points/query":
                result = query_points(get_collection(name), body)
            elif method == "POST" and action == "points/scroll":
                result = scroll(get_collection(name), body)
            else:
                raise ApiError(404, "Not found: " + method + " " + self.path)
            self.reply(200, {"result": result, "status": "ok", "time": 0.0})
        except ApiError as e:
            self.reply(e.code, {"status": {"error": str(e)}, "time": 0.0})
        except (KeyError, TypeError, ValueError) as e:
            self.reply(400, {"status": {"error": "Format error in JSON body: %s" % e}, "time": 0.0})

    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

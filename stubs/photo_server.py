#!/usr/bin/env python3
# photo_server.py: a small stand-in for the photo-archive server, for development and the app's tests.
#
# It serves the HTTP API that com.bravetra.tv.net.ApiClient calls and works on its own data: a SQLite
# database (photos.db) in the --data folder that survives restarts. Background jobs (import,
# embeddings, descriptions, faces, GPS) run as in-memory tasks on threads.
#
# Start:
#   /usr/bin/python3 stubs/photo_server.py --port 5040 --data /tmp/photo-data \
#       --user admin --password secret [--host 127.0.0.1]
# Port 0 picks a free port. When the server is ready it prints "listening on http://HOST:PORT" to stdout.
#
# It uses only the Python standard library and Debian's python3-pil (Pillow). There is no captioner,
# text-embedding model or face detector here. The "ML" parts are plain stand-ins that compute from
# the image itself (colour histograms, orientation, size, date).
import argparse, contextlib, html, io, json, math, os, re, secrets, sqlite3, sys, threading, time, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

from PIL import ExifTags, Image, ImageOps

PHOTO_EXT = {".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".png": "image/png"}
VIDEO_EXT = {".mp4": "video/mp4", ".webm": "video/webm", ".mkv": "video/x-matroska", ".mov": "video/quicktime"}
WORD = re.compile(r"[^\W\d_]+")  # runs of letters (any alphabet)
CLUSTER_DIST = 0.35              # max distance from a face to a group's mean vector to join it
PALETTE = ["#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00ACC1", "#FDD835", "#6D4C41"]
COLOURS = [((220, 40, 40), "красный", "red"), ((240, 140, 30), "оранжевый", "orange"),
           ((235, 220, 50), "жёлтый", "yellow"), ((60, 170, 60), "зелёный", "green"),
           ((110, 190, 235), "голубой", "light blue"), ((40, 70, 200), "синий", "blue"),
           ((140, 60, 180), "фиолетовый", "purple"), ((235, 130, 180), "розовый", "pink"),
           ((130, 80, 40), "коричневый", "brown"), ((245, 245, 245), "белый", "white"),
           ((128, 128, 128), "серый", "grey"), ((15, 15, 15), "чёрный", "black")]
# Stand-in "models": each becomes loaded when first used; /api/ml/cleanup unloads them.
ML = {"captioner": False, "translator": False, "vector": False, "face": False}
CFG = argparse.Namespace()
TASKS, TASKS_LOCK = {}, threading.Lock()
SCHEMA = """
CREATE TABLE IF NOT EXISTS photos(id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, path TEXT UNIQUE,
  folder TEXT, album_name TEXT, tags TEXT, description TEXT, comment TEXT, type_file TEXT,
  width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, created_at TEXT, star INTEGER DEFAULT 0,
  sort_order INTEGER, latitude REAL, longitude REAL, embedding TEXT, faces_done INTEGER DEFAULT 0,
  face_excluded INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS face_groups(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE,
  auto INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS faces(id INTEGER PRIMARY KEY AUTOINCREMENT, photo_id INTEGER,
  box_t INTEGER, box_r INTEGER, box_b INTEGER, box_l INTEGER, vector TEXT, group_id INTEGER);
CREATE TABLE IF NOT EXISTS crops(photo_id INTEGER, orientation TEXT, scale REAL, pan_x REAL,
  pan_y REAL, PRIMARY KEY(photo_id, orientation));
CREATE TABLE IF NOT EXISTS tv_settings(device TEXT PRIMARY KEY, data TEXT, updated_at INTEGER);
CREATE TABLE IF NOT EXISTS tokens(token TEXT PRIMARY KEY, user_id INTEGER, created_at REAL);
"""
FACE_SQL = "SELECT f.*, g.name AS gname FROM faces f LEFT JOIN face_groups g ON g.id = f.group_id"

class HTTPError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail

def fail(status, detail):
    raise HTTPError(status, detail)

def ok(message):
    return {"ok": True, "detail": None, "message": message}

class Store:
    """One shared SQLite connection behind a lock. Every statement is parameterised."""
    def __init__(self, path):
        self.conn = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
        self.conn.row_factory = sqlite3.Row
        # SQLite's lower() only knows ASCII; this one also lowercases Cyrillic etc.
        self.conn.create_function("pylower", 1, lambda s: (s or "").lower(), deterministic=True)
        self.lock = threading.RLock()
        self.conn.execute("PRAGMA journal_mode=WAL")
        self.conn.executescript(SCHEMA)

    def all(self, sql, args=()):
        with self.lock: return self.conn.execute(sql, args).fetchall()

    def one(self, sql, args=()):
        with self.lock: return self.conn.execute(sql, args).fetchone()

    def run(self, sql, args=()):
        with self.lock: return self.conn.execute(sql, args)

    @contextlib.contextmanager
    def tx(self):
        with self.lock:
            self.conn.execute("BEGIN")
            try:
                yield self.conn
                self.conn.execute("COMMIT")
            except BaseException:
                self.conn.execute("ROLLBACK")
                raise

db = None  # the Store, opened in main()

def find_photo(pid):
    return db.one("SELECT * FROM photos WHERE id = ?", (int(pid),))

def get_photo(pid):
    return find_photo(pid) or fail(404, f"photo {pid} not found")

def get_face(fid):
    return db.one(FACE_SQL + " WHERE f.id = ?", (int(fid),)) or fail(404, f"face {fid} not found")

def get_group(gid):
    if isinstance(gid, bool) or not isinstance(gid, (int, str)) or not str(gid).isdigit():
        fail(400, "target_group_id must be an integer")
    return db.one("SELECT * FROM face_groups WHERE id = ?", (int(gid),)) or fail(404, f"group {gid} not found")

def ids_of(sql, args=()):
    return [row[0] for row in db.all(sql, args)]

def is_num(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)

def clock(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))

# ------------------------------------------------------------------ tasks
def start_task(name, items, work, summary):
    """Runs work(item) for every item on a thread and returns the TaskAck."""
    tid = secrets.token_hex(8)
    task = {"task_id": tid, "name": name, "status": "PENDING", "progress": 0, "message": f"{len(items)} queued",
            "error": None, "created_at": clock(), "_cancel": threading.Event(), "_t": time.time()}
    with TASKS_LOCK:
        TASKS[tid] = task

    def run():
        task["status"] = "RUNNING"
        done = errors = 0
        try:
            for i, item in enumerate(items):
                if task["_cancel"].is_set():
                    return task.update(status="CANCELLED", message=f"cancelled after {i} of {len(items)}")
                try:
                    done += 1 if work(item) else 0
                except Exception as e:  # one bad file does not stop the job
                    errors += 1
                    task["error"] = f"{item}: {e}"
                task.update(progress=(i + 1) * 100 // len(items), message=f"{i + 1} of {len(items)}")
            if items and errors == len(items):
                task.update(status="ERROR", message=f"all {errors} items failed")
            else:
                task.update(status="DONE", progress=100,
                            message=summary(done, len(items)) + (f", {errors} errors" if errors else ""))
        except Exception as e:
            task.update(status="ERROR", error=str(e), message=f"failed: {e}")

    threading.Thread(target=run, daemon=True).start()
    return {"ok": True, "task_id": tid, "files_found": len(items)}

# ------------------------------------------------------------------ image helpers
def exif_date(value):
    m = re.match(r"(\d{4})[:-](\d\d)[:-](\d\d)[ T](\d\d):(\d\d):(\d\d)", str(value or ""))
    return "%s-%s-%s %s:%s:%s" % m.groups() if m else None

def image_facts(path):
    """(width, height, created_at) as the picture is shown upright; created_at from EXIF or None."""
    with Image.open(path) as im:
        (w, h), ex = im.size, im.getexif()
        if ex.get(0x0112) in (5, 6, 7, 8): w, h = h, w
        return w, h, exif_date(ex.get_ifd(0x8769).get(0x9003) or ex.get(0x0132))

def open_image(path):
    with Image.open(path) as im:
        return ImageOps.exif_transpose(im).convert("RGB")

def histogram(im):
    """Stand-in embedding: the L2-normalised 4x4x4 RGB histogram of a 64px thumbnail (64 numbers)."""
    im = im.copy()
    im.thumbnail((64, 64))
    v = [0.0] * 64
    for count, (r, g, b) in im.getcolors(64 * 64):
        v[(r >> 6) * 16 + (g >> 6) * 4 + (b >> 6)] += count
    return [round(x, 6) for x in unit(v)]

def unit(v):
    n = math.sqrt(sum(x * x for x in v)) or 1.0
    return [x / n for x in v]

def distance(a, b):
    return math.sqrt(sum((x - y) ** 2 for x, y in zip(a, b)))

def similarity(a, b):
    """1 - normalised distance: unit vectors with non-negative parts are at most sqrt(2) apart."""
    return max(0.0, 1.0 - distance(a, b) / math.sqrt(2))

def dominant_colour(im):
    im = im.copy()
    im.thumbnail((32, 32))
    counts = [0] * len(COLOURS)
    for count, px in im.getcolors(32 * 32):
        counts[min(range(len(COLOURS)), key=lambda i: sum((a - b) ** 2 for a, b in zip(px, COLOURS[i][0])))] += count
    return COLOURS[counts.index(max(counts))]

def file_of(row):
    if not row["path"] or not os.path.isfile(row["path"]): fail(404, "file missing on disk")
    return row["path"]

def embedding_of(row):
    """The stored vector, computed and stored on the fly when missing; None for videos."""
    if row["embedding"]: return json.loads(row["embedding"])
    if row["type_file"] != "photo" or not os.path.isfile(row["path"] or ""): return None
    ML["vector"] = True
    vec = histogram(open_image(row["path"]))
    db.run("UPDATE photos SET embedding = ? WHERE id = ?", (json.dumps(vec), row["id"]))
    return vec

def describe(row):
    """Stand-in captioner: a Russian and an English sentence built from the file's own properties."""
    ML["captioner"] = ML["translator"] = True
    date, album, name = (row["created_at"] or "")[:10] or "?", row["album_name"] or "", row["filename"]
    if row["type_file"] == "video":
        kb = os.path.getsize(row["path"]) / 1024 if os.path.isfile(row["path"] or "") else 0
        size = (f"{kb / 1024:.1f} МБ", f"{kb / 1024:.1f} MB") if kb >= 1024 else (f"{kb:.0f} КБ", f"{kb:.0f} KB")
        ru, en = f"Видео «{name}», {size[0]}, снято {date}", f'A video "{name}", {size[1]}, taken on {date}'
    else:
        im = open_image(file_of(row))
        w, h = im.size
        o = ("Горизонтальная", "landscape") if w > h else ("Вертикальная", "portrait") if h > w \
            else ("Квадратная", "square")
        c = dominant_colour(im)
        ru = f"{o[0]} фотография, преобладает {c[1]} цвет, {w}×{h} пикселей, снята {date}"
        en = f"A {o[1]} photo, mostly {c[2]}, {w}×{h} pixels, taken on {date}"
    if album:
        ru, en = ru + f", альбом «{album}»", en + f', album "{album}"'
    ru, en = ru + ".", en + "."
    db.run("UPDATE photos SET description = ? WHERE id = ?", (ru + " " + en, row["id"]))
    return ru, en

def read_gps(path):
    with Image.open(path) as im:
        g = im.getexif().get_ifd(0x8825)
    if not g or 2 not in g or 4 not in g: return None

    def deg(v, ref):
        parts = [float(x) for x in (v if isinstance(v, (tuple, list)) else [v])] + [0.0, 0.0]
        d = parts[0] + parts[1] / 60 + parts[2] / 3600
        return -d if str(ref).strip().upper()[:1] in ("S", "W") else d

    lat, lon = deg(g[2], g.get(1, "N")), deg(g[4], g.get(3, "E"))
    good = math.isfinite(lat) and math.isfinite(lon) and abs(lat) <= 90 and abs(lon) <= 180
    return (round(lat, 7), round(lon, 7)) if good else None

def exif_text(v):
    if isinstance(v, bytes): v = v.rstrip(b"\x00").decode("latin-1")
    elif isinstance(v, (tuple, list)): v = ", ".join(exif_text(x) for x in v)
    s = str(v)
    return s if len(s) <= 200 else s[:200] + "…"

# ------------------------------------------------------------------ JSON shapes
def face_json(f, sim=None):
    return {"face_id": f["id"], "id": f["id"], "photo_id": f["photo_id"], "group_id": f["group_id"],
            "name": f["gname"], "group_name": f["gname"],
            "color_hex": PALETTE[f["group_id"] % len(PALETTE)] if f["group_id"] else "#9E9E9E",
            "top": f["box_t"], "right": f["box_r"], "bottom": f["box_b"], "left": f["box_l"],
            "similarity": None if sim is None else round(sim, 4)}

def photos_json(rows, scores=None):
    ids, faces, out = [r["id"] for r in rows], {}, []
    for f in db.all(FACE_SQL + f" WHERE f.photo_id IN ({','.join('?' * len(ids))}) ORDER BY f.id", ids):
        faces.setdefault(f["photo_id"], []).append(f)
    for r in rows:
        fl = faces.get(r["id"], [])
        names = [f["gname"] for f in fl if f["gname"]]
        out.append({"id": r["id"], "filename": r["filename"], "path": r["path"], "created_at": r["created_at"],
                    "tags": r["tags"], "album_name": r["album_name"], "folder": r["folder"],
                    "type_file": r["type_file"], "star": r["star"], "width": r["width"], "height": r["height"],
                    "description": r["description"], "comment": r["comment"],
                    "face_name": ", ".join(names) if names else None, "face_qnt": len(fl),
                    "latitude": r["latitude"], "longitude": r["longitude"], "has_thumbnail": True,
                    "face_bbox": [fl[0]["box_t"], fl[0]["box_r"], fl[0]["box_b"], fl[0]["box_l"]] if fl else None,
                    "score": None if scores is None else round(scores[r["id"]], 4)})
    return out

def page_of(items, page, per):
    return items[(page - 1) * per: page * per]

def photo_list(rows, page, per, total, scores=None):
    return {"items": photos_json(rows, scores), "total": total, "page": page, "per_page": per}

def ranked_list(ranked, page, per):
    """PhotoList of one page of (score, row) pairs; each item carries its score."""
    rows = page_of(ranked, page, per)
    return photo_list([row for _, row in rows], page, per, len(ranked), {row["id"]: s for s, row in rows})

def group_photo_json(p, faces):
    qnt = db.one("SELECT COUNT(*) FROM faces WHERE photo_id = ?", (p["id"],))[0]
    return {"id": p["id"], "filename": p["filename"], "created_at": p["created_at"], "face_qnt": qnt,
            "has_thumbnail": True, "faces": faces, "width": p["width"], "height": p["height"]}

# ------------------------------------------------------------------ HTTP plumbing
ROUTES = []

def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), auth, fn))
        return fn
    return deco

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "PhotoArchiveStub/1.0"
    do_GET = lambda self: self.dispatch("GET")        # noqa: E731
    do_POST = lambda self: self.dispatch("POST")      # noqa: E731
    do_PUT = lambda self: self.dispatch("PUT")        # noqa: E731
    do_DELETE = lambda self: self.dispatch("DELETE")  # noqa: E731

    def log_message(self, *args): pass  # quiet: tests may not drain stderr

    def q(self, name, default=None):
        return self.query.get(name, default)

    def qnum(self, name, default=None, kind=int):
        try:
            return kind(self.query[name]) if self.query.get(name) else default
        except ValueError:
            fail(400, f"{name} must be {'an integer' if kind is int else 'a number'}")

    def paging(self, per_default=24):
        return max(1, self.qnum("page", 1)), min(1000, max(1, self.qnum("per_page", per_default)))

    def body(self):
        if not self.raw_body.strip(): return {}
        try:
            b = json.loads(self.raw_body)
        except ValueError:
            fail(400, "body is not valid JSON")
        return b if isinstance(b, dict) else fail(400, "body must be a JSON object")

    def check_auth(self):
        h = self.headers.get("Authorization", "")
        token = h[7:].strip() if h.lower().startswith("bearer ") else self.q("token")
        if not token: fail(401, "Not authenticated")
        if not db.one("SELECT 1 FROM tokens WHERE token = ?", (token,)): fail(401, "Invalid or expired token")

    def dispatch(self, method):
        # http.server decodes the request line as latin-1; undo that for raw UTF-8 bytes.
        url = urlsplit(self.path.encode("latin-1", "replace").decode("utf-8", "replace"))
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(n) if n > 0 else b""
        try:
            known = False
            for m, rx, auth, fn in ROUTES:
                match = rx.match(url.path)
                known = known or bool(match)
                if not match or m != method: continue
                if auth: self.check_auth()
                res = fn(self, *match.groups())
                if isinstance(res, tuple) and res[0] == "file": return self.send_file(*res[1:])
                if isinstance(res, tuple): return self.send_bytes(200, res[1], res[2])  # ("bytes", type, data)
                return self.send_json(200, res)
            fail(405, "Method not allowed") if known else fail(404, "Not found")
        except HTTPError as e:
            self.send_json(e.status, {"detail": e.detail}, {"WWW-Authenticate": "Bearer"} if e.status == 401 else None)
        except (BrokenPipeError, ConnectionResetError):
            pass
        except OSError as e:  # e.g. Pillow cannot read the file
            self.send_json(422, {"detail": f"cannot read file: {e}"})
        except Exception as e:
            traceback.print_exc()
            self.send_json(500, {"detail": f"internal error: {e}"})

    def send_head(self, status, ctype, length, headers):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(length))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()

    def send_bytes(self, status, ctype, data, headers=None):
        self.send_head(status, ctype, len(data), headers)
        self.wfile.write(data)

    def send_json(self, status, obj, headers=None):
        self.send_bytes(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode(), headers)

    def send_file(self, path, ctype, headers=None):
        """The file, or one byte range of it (206) when a Range header asks for one."""
        size = os.path.getsize(path)
        start, end, headers = 0, size - 1, {"Accept-Ranges": "bytes", **(headers or {})}
        m = re.match(r"\s*bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if m and (m[1] or m[2]):
            if m[1]:
                start, end = int(m[1]), min(int(m[2]) if m[2] else size - 1, size - 1)
            else:
                start = max(0, size - int(m[2]))
            if start >= size or start > end:
                return self.send_json(416, {"detail": "range not satisfiable"}, {"Content-Range": f"bytes */{size}"})
            headers["Content-Range"] = f"bytes {start}-{end}/{size}"
        self.send_head(206 if "Content-Range" in headers else 200, ctype, end - start + 1, headers)
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk: break
                self.wfile.write(chunk)
                left -= len(chunk)

# ------------------------------------------------------------------ auth, health, update files
@route("GET", "/api/health", auth=False)
def health(r):
    return {"status": "ok", "service": "photo-archive stub"}

@route("POST", "/api/auth/login", auth=False)
def login(r):
    b = r.body()
    user, pw = str(b.get("username") or ""), str(b.get("password") or "")
    if not (secrets.compare_digest(user.encode(), CFG.user.encode())
            and secrets.compare_digest(pw.encode(), CFG.password.encode())):
        fail(401, "Incorrect username or password")
    token = secrets.token_urlsafe(32)
    db.run("INSERT INTO tokens(token, user_id, created_at) VALUES (?, 1, ?)", (token, time.time()))
    return {"access_token": token, "token_type": "bearer", "user_id": 1, "username": CFG.user}

@route("GET", r"/(tv_app_version\.json|tv_app\.apk)", auth=False)
def update_file(r, name):
    path = os.path.join(CFG.data, name)
    if not os.path.isfile(path): fail(404, f"{name} not found")
    return ("file", path, "application/json" if name.endswith(".json") else "application/vnd.android.package-archive")

# ------------------------------------------------------------------ import and tasks
@route("POST", "/api/upload/folder")
def upload_folder(r):
    b = r.body()
    path = b.get("path")
    if not isinstance(path, str) or not path.strip(): fail(400, "path is required")
    path = os.path.abspath(os.path.expanduser(path.strip()))
    if not os.path.exists(path): fail(404, f"folder not found: {path}")
    if not os.path.isdir(path): fail(400, f"not a directory: {path}")
    files = []
    for root, dirs, names in os.walk(path):
        dirs.sort()
        files += [os.path.join(root, n) for n in sorted(names)
                  if os.path.splitext(n)[1].lower() in PHOTO_EXT.keys() | VIDEO_EXT.keys()]
    album, tags, ml = b.get("album_name") or None, b.get("tags") or None, bool(b.get("ml"))

    def work(fp):
        if db.one("SELECT 1 FROM photos WHERE path = ?", (fp,)): return False
        kind = "photo" if os.path.splitext(fp)[1].lower() in PHOTO_EXT else "video"
        w, h, created = image_facts(fp) if kind == "photo" else (0, 0, None)
        folder = os.path.dirname(fp)
        cur = db.run("INSERT OR IGNORE INTO photos(filename, path, folder, album_name, tags, type_file, width,"
                     " height, created_at, star) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                     (os.path.basename(fp), fp, folder, album or os.path.basename(folder), tags, kind, w, h,
                      created or clock(os.path.getmtime(fp))))
        if ml and cur.rowcount:
            row = get_photo(cur.lastrowid)
            embedding_of(row)
            describe(row)
        return cur.rowcount > 0

    return start_task(f"Import {path}", files, work, lambda d, n: f"imported {d} new of {n} files found")

@route("GET", "/api/upload/tasks")
def list_tasks(r):
    with TASKS_LOCK:
        tasks = sorted(TASKS.values(), key=lambda t: t["_t"], reverse=True)
    return {"items": [{k: v for k, v in t.items() if not k.startswith("_")} for t in tasks]}

@route("POST", "/api/upload/cancel/([^/]+)")
def cancel_task(r, tid):
    task = TASKS.get(tid) or fail(404, f"task {tid} not found")
    if task["status"] not in ("PENDING", "RUNNING"): fail(409, f"task is already {task['status']}")
    task["_cancel"].set()
    return ok(f"cancelling task {tid}")

# ------------------------------------------------------------------ photos
def rank_by_embedding(ref, rows):
    """(score, row) pairs, best first; rows without an embedding (videos) are left out."""
    rv = embedding_of(ref) or fail(400, "the reference has no embedding (videos have none)")
    ranked = [(similarity(rv, v), row) for row in rows if row["id"] != ref["id"]
              for v in [embedding_of(row)] if v is not None]
    return sorted(ranked, key=lambda t: (-t[0], t[1]["id"]))

@route("GET", "/api/photos")
def list_photos(r):
    page, per = r.paging()
    where, args = ["1 = 1"], []
    add = lambda cond, arg: (where.append(cond), args.append(arg))  # noqa: E731
    for key, col in (("album", "album_name"), ("folder", "folder"), ("type_file", "type_file")):
        if r.q(key): add(f"{col} = ?", r.q(key))
    for tag in [t.strip().lower() for t in (r.q("tags") or "").split(",") if t.strip()]:
        add("instr(pylower(tags), ?) > 0", tag)
    for word in (r.q("search") or "").lower().split():  # a day as YYYYMMDD (the gallery's «В тот день») matches too
        add("instr(pylower(coalesce(filename, '') || ' ' || coalesce(album_name, '') || ' ' || coalesce(tags, '')"
            " || ' ' || coalesce(description, '') || ' ' || replace(substr(created_at, 1, 10), '-', '')), ?) > 0", word)
    for key, op in (("date_from", ">="), ("date_to", "<=")):
        if r.q(key):
            digits = re.sub(r"\D", "", r.q(key))[:8]
            if len(digits) != 8: fail(400, f"{key} must be a day as YYYYMMDD")
            add(f"replace(substr(created_at, 1, 10), '-', '') {op} ?", digits)
    cond = " AND ".join(where)
    if r.q("similar_to"):
        ref = get_photo(r.qnum("similar_to"))
        return ranked_list(rank_by_embedding(ref, db.all(f"SELECT * FROM photos WHERE {cond}", args)), page, per)
    order = {"star": "star DESC, coalesce(sort_order, 1000000000), id", "new": "created_at DESC, id DESC",
             "old": "created_at ASC, id ASC"}.get(r.q("sort", "star")) or fail(400, "sort must be star, new or old")
    total = db.one(f"SELECT COUNT(*) FROM photos WHERE {cond}", args)[0]
    rows = db.all(f"SELECT * FROM photos WHERE {cond} ORDER BY {order} LIMIT ? OFFSET ?", args + [per, (page - 1) * per])
    return photo_list(rows, page, per, total)

@route("GET", "/api/photos/semantic-search")
def semantic_search(r):
    page, per = r.paging()
    words = set(WORD.findall((r.q("q") or "").lower())) or fail(400, "q must contain at least one word")
    rows = db.all("SELECT * FROM photos WHERE (? IS NULL OR type_file = ?) ORDER BY star DESC, id",
                  (r.q("type_file"), r.q("type_file")))
    ranked = []
    for row in rows:
        text = " ".join(x or "" for x in (row["description"], row["tags"], row["album_name"])).lower()
        score = len(words & set(WORD.findall(text)))
        if score: ranked.append((float(score), row))
    ranked.sort(key=lambda t: -t[0])  # stable: keeps the star/id order among equal scores
    return ranked_list(ranked, page, per)

@route("GET", r"/api/photos/(\d+)/similar")
def similar_photos(r, pid):
    page, per = r.paging(96)
    return ranked_list(rank_by_embedding(get_photo(pid), db.all("SELECT * FROM photos")), page, per)

@route("GET", r"/api/photos/(\d+)")
def photo_one(r, pid):
    return photos_json([get_photo(pid)])[0]

@route("POST", r"/api/photos/(\d+)")
def photo_edit(r, pid):
    get_photo(pid)
    b = r.body()
    fields = [k for k in ("album_name", "tags", "description", "comment") if k in b]
    if not fields: fail(400, "nothing to change: send album_name, tags, description or comment")
    for k in fields:
        if b[k] is not None and not isinstance(b[k], str): fail(400, f"{k} must be a string")
    with db.tx() as c:
        for k in fields:
            c.execute(f"UPDATE photos SET {k} = ? WHERE id = ?", (b[k], int(pid)))
    return ok("updated " + ", ".join(fields))

@route("DELETE", r"/api/photos/(\d+)")
def photo_delete(r, pid):
    get_photo(pid)
    with db.tx() as c:
        for table, col in (("faces", "photo_id"), ("crops", "photo_id"), ("photos", "id")):
            c.execute(f"DELETE FROM {table} WHERE {col} = ?", (int(pid),))
    return ok(f"photo {pid} removed (file kept)")

@route("POST", r"/api/photos/(\d+)/rate")
def photo_rate(r, pid):
    get_photo(pid)
    star = r.body().get("star")
    if not isinstance(star, int) or isinstance(star, bool) or not 0 <= star <= 5:
        fail(400, "star must be an integer from 0 to 5")
    db.run("UPDATE photos SET star = ? WHERE id = ?", (star, int(pid)))
    return {"ok": True, "id": int(pid), "star": star}

@route("GET", r"/api/photos/(\d+)/crop")
def crop_get(r, pid):
    get_photo(pid)
    o = r.q("orientation") or fail(400, "orientation is required")
    c = db.one("SELECT * FROM crops WHERE photo_id = ? AND orientation = ?", (int(pid), o))
    if not c: fail(404, f"no crop stored for photo {pid} ({o})")
    return {"ok": True, "orientation": o, "scale": c["scale"], "pan_x": c["pan_x"], "pan_y": c["pan_y"]}

@route("POST", r"/api/photos/(\d+)/crop")
def crop_save(r, pid):
    get_photo(pid)
    b = r.body()
    o = b.get("orientation") or r.q("orientation") or fail(400, "orientation is required")
    vals = [b.get("scale", 1.0), b.get("pan_x", 0.0), b.get("pan_y", 0.0)]
    if not all(map(is_num, vals)) or vals[0] <= 0: fail(400, "scale (> 0), pan_x and pan_y must be numbers")
    db.run("INSERT OR REPLACE INTO crops(photo_id, orientation, scale, pan_x, pan_y) VALUES (?, ?, ?, ?, ?)",
           (int(pid), str(o), *vals))
    return ok(f"crop saved for {o}")

@route("DELETE", r"/api/photos/(\d+)/crop")
def crop_delete(r, pid):
    get_photo(pid)
    o = r.q("orientation")  # without one, every crop of the photo goes
    n = db.run("DELETE FROM crops WHERE photo_id = ? AND (? IS NULL OR orientation = ?)", (int(pid), o, o)).rowcount
    return ok(f"removed {n} crop(s)")

@route("GET", "/api/albums")
def albums(r):
    return {"items": ids_of("SELECT DISTINCT album_name FROM photos WHERE coalesce(album_name, '') != ''"
                            " ORDER BY album_name")}

@route("POST", "/api/resort")
def resort(r):
    changed = 0
    with db.tx() as c:
        rows = c.execute("SELECT id, sort_order FROM photos ORDER BY star DESC, created_at DESC, id").fetchall()
        for i, row in enumerate(rows, 1):
            if row["sort_order"] != i:
                c.execute("UPDATE photos SET sort_order = ? WHERE id = ?", (i, row["id"]))
                changed += 1
    return {"ok": True, "updated": changed, "total": len(rows)}

# ------------------------------------------------------------------ media and metadata
def media_type(path):
    ext = os.path.splitext(path)[1].lower()
    return PHOTO_EXT.get(ext) or VIDEO_EXT.get(ext) or "application/octet-stream"

@route("GET", r"/api/thumbnail/(\d+)")
def thumbnail(r, pid):
    row = get_photo(pid)
    if row["type_file"] == "video":
        im = Image.new("RGB", (400, 225), (110, 110, 110))  # plain grey placeholder frame
    else:
        im = open_image(file_of(row))
        im.thumbnail((400, 400))
    buf = io.BytesIO()
    im.save(buf, "JPEG", quality=85)
    return ("bytes", "image/jpeg", buf.getvalue())

@route("GET", r"/api/files/(?:photo|video)/(\d+)(?:/tv)?")
def media_file(r, pid):
    path = file_of(get_photo(pid))
    return ("file", path, media_type(path))

@route("GET", r"/api/download/(\d+)")
def download(r, pid):
    row = get_photo(pid)
    path, name = file_of(row), row["filename"]
    plain = name.encode("ascii", "replace").decode().replace('"', "_").replace("?", "_")
    cd = f"attachment; filename=\"{plain}\"; filename*=UTF-8''{quote(name)}"
    return ("file", path, media_type(path), {"Content-Disposition": cd})

@route("GET", r"/api/photo-metadata/(\d+)")
def photo_metadata(r, pid):
    row = get_photo(pid)
    if row["type_file"] != "photo": fail(400, "not a photo; use /api/video-metadata")
    out = {}
    with Image.open(file_of(row)) as im:
        ex, fmt = im.getexif(), im.format
        for ifd, names in ((None, ExifTags.TAGS), (0x8769, ExifTags.TAGS), (0x8825, ExifTags.GPSTAGS)):
            for k, v in (ex if ifd is None else ex.get_ifd(ifd)).items():
                if ifd is None and k in (0x8769, 0x8825): continue  # sub-IFD pointers
                out[names.get(k, f"Tag0x{k:04X}")] = exif_text(v)
    out.update(width=row["width"], height=row["height"], format=fmt)
    return out

@route("GET", r"/api/video-metadata/(\d+)")
def video_metadata(r, pid):
    row = get_photo(pid)
    path = file_of(row)
    return {"filename": row["filename"], "type": media_type(path), "size": os.path.getsize(path),
            "created_at": row["created_at"], "modified_at": clock(os.path.getmtime(path)),
            "width": row["width"], "height": row["height"]}

# ------------------------------------------------------------------ tv settings
@route("GET", "/api/tv-settings")
def tv_settings_get(r):
    device = r.q("device") or fail(400, "device is required")
    row = db.one("SELECT * FROM tv_settings WHERE device = ?", (device,))
    if not row: fail(404, f"no settings stored for device {device}")
    return {"device": device, "data": json.loads(row["data"]), "updated_at": row["updated_at"]}

@route("PUT", "/api/tv-settings")
def tv_settings_put(r):
    device = r.q("device") or fail(400, "device is required")
    b = r.body()
    if not isinstance(b.get("data"), dict): fail(400, "data must be a JSON object")
    ts = b.get("updated_at", int(time.time() * 1000))
    if not is_num(ts): fail(400, "updated_at must be a number (epoch milliseconds)")
    db.run("INSERT OR REPLACE INTO tv_settings(device, data, updated_at) VALUES (?, ?, ?)",
           (device, json.dumps(b["data"], ensure_ascii=False), int(ts)))
    return ok(f"stored settings for {device}")

# ------------------------------------------------------------------ ML stand-ins
@route("GET", "/api/ml/status")
def ml_status(r):
    return {"enabled": True, "loaded": any(ML.values()), "captioner_loaded": ML["captioner"],
            "translator_loaded": ML["translator"], "vector_loaded": ML["vector"], "face_loaded": ML["face"]}

@route("POST", "/api/ml/cleanup")
def ml_cleanup(r):
    unloaded = [k for k, v in ML.items() if v]
    ML.update(dict.fromkeys(ML, False))
    return {"ok": True, "unloaded": unloaded, "message": f"unloaded {len(unloaded)} stand-in model(s)"}

@route("POST", "/api/ml/create-embeddings")
def create_embeddings(r):
    def work(pid):
        row = find_photo(pid)
        return bool(row and not row["embedding"] and embedding_of(row))

    ids = ids_of("SELECT id FROM photos WHERE type_file = 'photo' AND embedding IS NULL ORDER BY id")
    return start_task("Embeddings", ids, work, lambda d, n: f"computed {d} embeddings")

@route("POST", r"/api/ml/describe/(\d+)")
def describe_one(r, pid):
    ru, en = describe(get_photo(pid))
    return {"ok": True, "id": int(pid), "description_ru": ru, "description_en": en}

@route("POST", "/api/ml/describe-unprocessed")
def describe_unprocessed(r):
    def work(pid):
        row = find_photo(pid)
        return bool(row and not row["description"] and describe(row))

    limit = r.body().get("limit")
    if limit is not None and (not isinstance(limit, int) or isinstance(limit, bool) or limit < 1):
        fail(400, "limit must be a positive integer")
    ids = ids_of("SELECT id FROM photos WHERE coalesce(description, '') = '' ORDER BY id LIMIT ?", (limit or -1,))
    return start_task("Describe", ids, work, lambda d, n: f"described {d} of {n}")

@route("GET", "/api/ml/descriptions-status")
def descriptions_status(r):
    by = {"photo": 0, "video": 0}
    by.update(db.all("SELECT type_file, COUNT(*) FROM photos WHERE coalesce(description, '') = '' GROUP BY type_file"))
    total = db.one("SELECT COUNT(*) FROM photos")[0]
    return {"photo_count": sum(by.values()), "by_type": by,
            "ml_status": {"captioner_loaded": ML["captioner"], "translator_loaded": ML["translator"],
                          "described": total - sum(by.values()), "total": total}}

# ------------------------------------------------------------------ faces stand-in
@route("POST", "/api/faces/process-existing")
def faces_process(r):
    # There is no face detector here. The stand-in puts one "face" in the centre third of each
    # photo and uses that box's colour histogram as its vector.
    def work(pid):
        row = find_photo(pid)
        if not row or row["faces_done"] or row["face_excluded"]: return False
        ML["face"] = True
        im = open_image(file_of(row))
        w, h = im.size
        t, rt, b, lf = h // 3, 2 * w // 3, 2 * h // 3, w // 3
        vec = histogram(im.crop((lf, t, rt, b)))
        with db.tx() as c:
            c.execute("INSERT INTO faces(photo_id, box_t, box_r, box_b, box_l, vector) VALUES (?, ?, ?, ?, ?, ?)",
                      (pid, t, rt, b, lf, json.dumps(vec)))
            c.execute("UPDATE photos SET faces_done = 1 WHERE id = ?", (pid,))
        return True

    ids = ids_of("SELECT id FROM photos WHERE type_file = 'photo' AND faces_done = 0 AND face_excluded = 0 ORDER BY id")
    return start_task("Faces", ids, work, lambda d, n: f"analysed {d} photos")

@route("POST", "/api/faces/cluster")
def cluster(r=None):
    """Unassigned faces join the nearest group (by its faces' mean vector) or start a "Person N"."""
    with db.tx() as c:
        sums = {}
        for gid, vec in c.execute("SELECT group_id, vector FROM faces WHERE group_id IS NOT NULL"):
            s = sums.setdefault(gid, [[0.0] * 64, 0])
            s[:] = [a + b for a, b in zip(s[0], json.loads(vec))], s[1] + 1
        nums = [int(m[1]) for (name,) in c.execute("SELECT name FROM face_groups")
                for m in [re.fullmatch(r"Person (\d+)", name or "")] if m]
        nxt, new = max(nums, default=0) + 1, 0
        faces = c.execute("SELECT id, vector FROM faces WHERE group_id IS NULL ORDER BY id").fetchall()
        for fid, vec in faces:
            v = json.loads(vec)
            best, bd = min(((gid, distance(v, unit(s))) for gid, (s, n) in sums.items()),
                           key=lambda t: t[1], default=(None, math.inf))
            if bd > CLUSTER_DIST:
                best = c.execute("INSERT INTO face_groups(name, auto) VALUES (?, 1)", (f"Person {nxt}",)).lastrowid
                nxt, new, sums[best] = nxt + 1, new + 1, [[0.0] * 64, 0]
            c.execute("UPDATE faces SET group_id = ? WHERE id = ?", (best, fid))
            s = sums[best]
            s[:] = [a + b for a, b in zip(s[0], v)], s[1] + 1
        groups = c.execute("SELECT COUNT(*) FROM face_groups").fetchone()[0]
    return {"ok": True, "clustered": len(faces), "new_groups": new, "groups": groups}

@route("POST", "/api/faces/full-cluster")
def faces_full_cluster(r):
    with db.tx() as c:  # auto groups are dissolved; groups made by hand keep their faces
        reset = c.execute("UPDATE faces SET group_id = NULL WHERE group_id IN"
                          " (SELECT id FROM face_groups WHERE auto = 1)").rowcount
        removed = c.execute("DELETE FROM face_groups WHERE auto = 1").rowcount
    return {**cluster(), "reset_faces": reset, "removed_groups": removed}

@route("GET", "/api/faces")
def faces_groups_page(r):
    rows = db.all("SELECT g.id, g.name, COUNT(f.id) AS n FROM face_groups g LEFT JOIN faces f"
                  " ON f.group_id = g.id GROUP BY g.id ORDER BY n DESC, g.id")
    total, page, per = len(rows), 1, len(rows)
    if r.q("per_page"):
        page, per = r.paging()
        rows = page_of(rows, page, per)
    items = []
    for g in rows:
        top = db.one("SELECT p.id, p.width, p.height FROM faces f JOIN photos p ON p.id = f.photo_id"
                     " WHERE f.group_id = ? ORDER BY p.star DESC, f.id LIMIT 1", (g["id"],))
        items.append({"group_id": g["id"], "name": g["name"], "face_count": g["n"], "top_photo_id": top and top["id"],
                      "top_photo_width": top and top["width"], "top_photo_height": top and top["height"]})
    return {"items": items, "total": total, "page": page, "per_page": per}

@route("GET", "/api/faces/groups")
def groups_simple(r):
    return {"items": [{"group_id": g["id"], "name": g["name"]}
                      for g in db.all("SELECT id, name FROM face_groups ORDER BY name, id")]}

@route("POST", "/api/faces/groups")
def group_create(r):
    name = (r.q("name") or "").strip() or fail(400, "name must not be empty")
    if db.one("SELECT 1 FROM face_groups WHERE name = ?", (name,)): fail(400, f"group {name!r} already exists")
    gid = db.run("INSERT INTO face_groups(name, auto) VALUES (?, 0)", (name,)).lastrowid
    return {"ok": True, "group_id": gid, "name": name, "face_count": 0}

@route("DELETE", r"/api/faces/groups/(\d+)")
def group_delete(r, gid):
    get_group(gid)
    with db.tx() as c:
        n = c.execute("UPDATE faces SET group_id = NULL WHERE group_id = ?", (int(gid),)).rowcount
        c.execute("DELETE FROM face_groups WHERE id = ?", (int(gid),))
    return ok(f"group {gid} deleted, {n} face(s) unassigned")

@route("GET", r"/api/faces/groups/(\d+)/photos")
def group_photos(r, gid):
    get_group(gid)
    page, per = r.paging(50)
    ids = ids_of("SELECT id FROM photos WHERE id IN (SELECT photo_id FROM faces WHERE group_id = ?)"
                 " ORDER BY created_at DESC, id DESC", (int(gid),))
    items = [group_photo_json(get_photo(pid), [face_json(f) for f in db.all(
        FACE_SQL + " WHERE f.photo_id = ? AND f.group_id = ? ORDER BY f.id", (pid, int(gid)))])
        for pid in page_of(ids, page, per)]
    return {"items": items, "total": len(ids), "page": page, "per_page": per}

@route("GET", r"/api/faces/photos/(\d+)")
def faces_of_photo(r, pid):
    p = get_photo(pid)
    faces = db.all(FACE_SQL + " WHERE f.photo_id = ? ORDER BY f.id", (int(pid),))
    return {"photo_id": p["id"], "width": p["width"], "height": p["height"],
            "excluded": bool(p["face_excluded"]), "items": [face_json(f) for f in faces]}

@route("POST", r"/api/faces/faces/(\d+)/move")
def face_move(r, fid):
    get_face(fid)
    g = get_group(r.body().get("target_group_id"))
    db.run("UPDATE faces SET group_id = ? WHERE id = ?", (g["id"], int(fid)))
    return ok(f"face {fid} moved to {g['name']}")

@route("DELETE", r"/api/faces/faces/(\d+)")
def face_delete(r, fid):
    get_face(fid)
    db.run("DELETE FROM faces WHERE id = ?", (int(fid),))
    return ok(f"face {fid} deleted")

@route("POST", r"/api/faces/photos/(\d+)/exclude")
def photo_exclude(r, pid):
    get_photo(pid)
    with db.tx() as c:
        n = c.execute("DELETE FROM faces WHERE photo_id = ?", (int(pid),)).rowcount
        c.execute("UPDATE photos SET face_excluded = 1, faces_done = 1 WHERE id = ?", (int(pid),))
    return ok(f"photo {pid} excluded, {n} face(s) removed")

def faces_like(fid, threshold):
    """The reference face and (similarity, face) pairs at or above threshold, best first."""
    if not is_num(threshold) or not 0 <= threshold <= 1: fail(400, "threshold must be a number from 0 to 1")
    ref = get_face(fid)
    rv = json.loads(ref["vector"])
    found = [(s, f) for f in db.all(FACE_SQL + " WHERE f.id != ?", (ref["id"],))
             for s in [similarity(rv, json.loads(f["vector"]))] if s >= threshold]
    return ref, sorted(found, key=lambda t: (-t[0], t[1]["id"]))

@route("GET", r"/api/faces/similar-faces/(\d+)")
def similar_faces(r, fid):
    threshold, limit = r.qnum("threshold", 0.5, float), max(1, r.qnum("limit", 500))
    ref, found = faces_like(fid, threshold)
    by_photo = {}
    for s, f in found[:limit]:
        by_photo.setdefault(f["photo_id"], []).append(face_json(f, s))
    return {"ref_face_id": ref["id"], "ref_photo_id": ref["photo_id"], "ref_group_id": ref["group_id"],
            "ref_group_name": ref["gname"], "threshold": threshold, "total": len(found),
            "items": [group_photo_json(get_photo(pid), fl) for pid, fl in by_photo.items()]}

@route("POST", r"/api/faces/similar-faces/(\d+)/assign-all")
def similar_assign_all(r, fid):
    b = r.body()
    g = get_group(b.get("target_group_id"))
    ref, found = faces_like(fid, b.get("threshold", 0.5))
    ids = [ref["id"]] + [f["id"] for _, f in found]
    with db.tx() as c:
        c.executemany("UPDATE faces SET group_id = ? WHERE id = ?", [(g["id"], i) for i in ids])
    return {"ok": True, "assigned": len(ids), "target_group_id": g["id"], "target_group_name": g["name"]}

@route("GET", "/api/faces/recognition-status")
def recognition_status(r):
    count = lambda sql: db.one("SELECT COUNT(*) " + sql)[0]  # noqa: E731
    return {"photo_count": count("FROM photos WHERE type_file = 'photo' AND faces_done = 0 AND face_excluded = 0"),
            "ml_status": {"face_loaded": ML["face"], "faces": count("FROM faces"),
                          "unassigned_faces": count("FROM faces WHERE group_id IS NULL"),
                          "groups": count("FROM face_groups"),
                          "excluded_photos": count("FROM photos WHERE face_excluded = 1")}}

# ------------------------------------------------------------------ GPS and map
@route("GET", "/api/gps/stats")
def gps_stats(r):
    total, with_gps = db.one("SELECT COUNT(*), COUNT(latitude IS NOT NULL AND longitude IS NOT NULL OR NULL)"
                             " FROM photos WHERE type_file = 'photo'")
    return {"total": total, "with_gps": with_gps, "without_gps": total - with_gps}

@route("POST", "/api/gps/extract")
def gps_extract(r):
    def work(pid):
        row = find_photo(pid)
        gps = row and read_gps(file_of(row))
        if gps: db.run("UPDATE photos SET latitude = ?, longitude = ? WHERE id = ?", (*gps, pid))
        return bool(gps)

    every = (r.q("all") or "false").lower() in ("true", "1", "yes")
    ids = ids_of("SELECT id FROM photos WHERE type_file = 'photo' AND (? OR latitude IS NULL OR longitude IS NULL)"
                 " ORDER BY id", (every,))
    return start_task("GPS" + (" (all)" if every else ""), ids, work, lambda d, n: f"GPS found in {d} of {n} photos")

@route("GET", "/api/map")
def map_page(r):
    # A plain stand-in for a real map: one dot per photo, placed by its coordinates scaled into the box.
    lat, lng, focus = r.qnum("lat", None, float), r.qnum("lng", None, float), r.qnum("photo_id")
    pts = db.all("SELECT id, filename, latitude, longitude FROM photos WHERE latitude IS NOT NULL"
                 " AND longitude IS NOT NULL ORDER BY id")
    if focus is None and lat is not None and lng is not None:
        focus = next((p["id"] for p in pts if abs(p["latitude"] - lat) < 1e-6 and abs(p["longitude"] - lng) < 1e-6), None)
    marker = lat is not None and lng is not None and not any(p["id"] == focus for p in pts)
    lats = [p["latitude"] for p in pts] + ([lat] if marker else [])
    lngs = [p["longitude"] for p in pts] + ([lng] if marker else [])
    lat0, lat1 = (min(lats), max(lats)) if lats else (-1, 1)
    lng0, lng1 = (min(lngs), max(lngs)) if lngs else (-1, 1)

    def pos(a, o):  # percentages inside a 5% margin, north up
        return (f"left:{5 + 90 * (o - lng0) / max(lng1 - lng0, 1e-4):.3f}%;"
                f"top:{5 + 90 * (lat1 - a) / max(lat1 - lat0, 1e-4):.3f}%")

    dots = [f'<a class="dot{" focused" if p["id"] == focus else ""}" data-photo-id="{p["id"]}" '
            f'title="{html.escape(p["filename"] or "")} ({p["latitude"]:.5f}, {p["longitude"]:.5f})" '
            f'style="{pos(p["latitude"], p["longitude"])}"></a>' for p in pts]
    if marker:
        dots.append(f'<div class="marker" title="{lat:.5f}, {lng:.5f}" style="{pos(lat, lng)}"></div>')
    focused = f". focused: {focus}" if focus is not None and not marker else ""
    page = f"""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Photo map</title>
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{{margin:0;height:100%;background:#10141C;color:#ccd;font:14px sans-serif}}
#map{{position:absolute;inset:0 0 28px 0;background:#1d2633}} #info{{position:absolute;left:8px;bottom:4px}}
.dot,.marker{{position:absolute;width:12px;height:12px;margin:-6px;border-radius:50%;background:#4FC3F7}}
.dot.focused{{width:20px;height:20px;margin:-10px;background:#FF5252;border:2px solid #fff;z-index:2}}
.marker{{border-radius:0;background:#FFD740;transform:rotate(45deg)}}</style></head><body>
<div id="map" data-bounds="{lat0},{lng0},{lat1},{lng1}">
{chr(10).join(dots)}
</div>
<div id="info">{len(pts)} photos with GPS. photo ids: {",".join(str(p["id"]) for p in pts)}{focused}</div>
</body></html>
"""
    return ("bytes", "text/html; charset=utf-8", page.encode("utf-8"))

# ------------------------------------------------------------------ main
def main():
    ap = argparse.ArgumentParser(description="Stand-in photo-archive server for development and tests.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=5040)
    ap.add_argument("--data", required=True, help="folder for the SQLite db and the update files")
    for name in ("--user", "--password"): ap.add_argument(name, required=True)
    ap.parse_args(namespace=CFG)
    CFG.data = os.path.abspath(CFG.data)
    os.makedirs(CFG.data, exist_ok=True)
    global db
    db = Store(os.path.join(CFG.data, "photos.db"))
    server = ThreadingHTTPServer((CFG.host, CFG.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://{CFG.host}:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    sys.exit(main())

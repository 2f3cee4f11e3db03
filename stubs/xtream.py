# Stand-in for an Xtream Codes IPTV server: /player_api.php (categories, streams, series, vod and
# series info, short EPG), /get.php (M3U), plain M3U lists, stream paths (/live /movie /series,
# byte ranges, HLS .m3u8) and /images/*.png. Answers come from data["xtream"].
import base64
import datetime
import os
import time

from common import Handler

HERE = os.path.dirname(os.path.abspath(__file__))
CATEGORIES = {"get_live_categories": "liveCategories", "get_vod_categories": "vodCategories",
              "get_series_categories": "seriesCategories"}
LISTS = {"get_live_streams": "live", "get_vod_streams": "movies", "get_series": "series"}
SERIES_KEYS = ("name", "series_id", "cover", "plot", "cast", "director", "genre", "releaseDate",
               "last_modified", "rating", "episode_run_time", "category_id")


def pick(obj, keys):
    return {k: obj.get(k, "") for k in keys}


def utc(seconds):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(seconds))


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def row(kind, n, item):
    """One entry of get_live_streams / get_vod_streams / get_series."""
    if kind == "live":
        return dict(pick(item, ("name", "stream_id", "epg_channel_id", "added", "category_id")), num=n,
                    stream_type="live", stream_icon=item.get("icon", ""), tv_archive=0)
    if kind == "movies":
        return dict(pick(item, ("name", "stream_id", "rating", "added", "category_id", "container_extension")),
                    num=n, stream_type="movie", stream_icon=item.get("icon", ""),
                    rating_5based=round(float(item.get("rating") or 0) / 2, 1))
    return dict(pick(dict(item, cover=item.get("icon", "")), SERIES_KEYS), num=n,
                backdrop_path=[item["backdrop"]] if item.get("backdrop") else [])


def episodes_of(series):
    return [e for s in series for season in s.get("seasons", []) for e in season["episodes"]]


class XtreamHandler(Handler):
    def base(self):
        """Scheme and authority the client used, so URLs follow a DNS host name."""
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.store.ports["xtream"])

    def images(self, obj):
        """Image names ("icon", "backdrop") become this server's /images/<name>.png URLs."""
        return dict(obj, **{k: "%s/images/%s.png" % (self.base(), obj[k]) for k in ("icon", "backdrop") if obj.get(k)})

    def user(self, xt, name, password):
        return next((u for u in xt["users"] if u["username"] == name and u["password"] == password), None)

    def handle_get(self):
        data = self.store.load()
        xt = data["xtream"]
        for key in ("live", "movies", "series"):
            xt[key] = [self.images(o) for o in xt[key]]
        route, lists = self.route, xt.get("plainLists") or {}
        if route == "/player_api.php":
            return self.player_api(xt)
        if route == "/get.php":
            user = self.user(xt, self.arg("username"), self.arg("password"))
            if not user:
                return self.send_text("Credenciais inválidas.", 401)
            return self.send_m3u(self.xtream_m3u(xt, user))
        if route.startswith("/images/") and route.endswith(".png"):
            return self.send_image(data, route[len("/images/"):-4])
        if route.startswith("/lists/") and route[len("/lists/"):] in lists:
            return self.send_m3u([(e.get("tvgId", ""), e["name"], e.get("logo", ""), e.get("group", ""), e["url"])
                                  for e in self.store.fill(lists[route[len("/lists/"):]], data)])
        self.stream(data["media"], xt, route.strip("/").split("/"))

    # -- player_api.php
    def player_api(self, xt):
        user = self.user(xt, self.arg("username"), self.arg("password"))
        if not user:
            return self.send_json({"user_info": {"auth": 0}})
        action, category = self.arg("action"), self.arg("category_id")
        if action in CATEGORIES:
            return self.send_json([dict(pick(c, ("category_id", "category_name")), parent_id=0)
                                   for c in xt[CATEGORIES[action]]])
        if action in LISTS:
            kind = LISTS[action]
            chosen = [o for o in xt[kind] if not category or str(o["category_id"]) == category]
            return self.send_json([row(kind, n, o) for n, o in enumerate(chosen, 1)])
        if action == "get_vod_info":
            return self.send_json(self.vod_info(xt, self.arg("vod_id")))
        if action == "get_series_info":
            return self.send_json(self.series_info(xt, self.arg("series_id")))
        if action == "get_short_epg":
            return self.send_json(self.short_epg(xt, self.arg("stream_id"), int(self.arg("limit") or 4)))
        if action:
            return self.send_json([])
        exp, now = user.get("expDate"), int(time.time())
        host, _, port = self.base()[len("http://"):].partition(":")
        self.send_json({
            "user_info": {"username": user["username"], "password": user["password"], "auth": 1,
                          "status": user.get("status", "Active"), "active_cons": "0",
                          "exp_date": str(int(datetime.datetime.fromisoformat(exp).timestamp())) if exp else None,
                          "max_connections": str(user.get("maxConnections", 1))},
            "server_info": {"url": host, "port": port or "80", "server_protocol": "http",
                            "timestamp_now": now, "time_now": utc(now)}})

    def vod_info(self, xt, vod_id):
        m = next((m for m in xt["movies"] if str(m["stream_id"]) == vod_id), None)
        if not m:
            return {"info": [], "movie_data": []}
        category = next((c["category_name"] for c in xt["vodCategories"] if c["category_id"] == m["category_id"]), "")
        info = dict(pick(m, ("name", "plot", "year", "genre", "director", "cast", "rating", "duration", "duration_secs")),
                    movie_image=m.get("icon", ""), releasedate=m.get("releaseDate", ""), description=m.get("plot", ""),
                    backdrop_path=[m["backdrop"]] if m.get("backdrop") else [])
        movie_data = dict(pick(m, ("stream_id", "name", "added", "category_id", "container_extension")),
                          category_name=category, stream_icon=m.get("icon", ""))
        return {"info": info, "movie_data": movie_data}

    def series_info(self, xt, series_id):
        s = next((s for s in xt["series"] if str(s["series_id"]) == series_id), None)
        if not s:
            return {"seasons": [], "info": {}, "episodes": {}}
        seasons, episodes = [], {}
        for season in s.get("seasons", []):
            number = season["season"]
            seasons.append({"season_number": number, "name": season.get("name", "Temporada %d" % number),
                            "episode_count": len(season["episodes"]), "air_date": season.get("air_date", ""),
                            "cover": s.get("icon", "")})
            episodes[str(number)] = [dict(
                pick(e, ("episode_num", "title")), id=str(e["id"]), season=number,
                container_extension=e.get("container_extension", "mp4"), added=s.get("last_modified", ""),
                info={"movie_image": s.get("icon", ""), "plot": e.get("plot", ""), "releasedate": e.get("releaseDate", ""),
                      "duration_secs": e.get("duration_secs", 0), "duration": utc(e.get("duration_secs", 0))[11:],
                      "rating": s.get("rating", "")}) for e in season["episodes"]]
        return {"seasons": seasons, "info": row("series", 0, s), "episodes": episodes}

    def short_epg(self, xt, stream_id, limit):
        """The channel's programmes repeat back to back from 00:00 UTC today; listed from the current one."""
        ch = next((c for c in xt["live"] if str(c["stream_id"]) == stream_id), {})
        programmes = ch.get("epg") or []
        cycle = sum(p["minutes"] for p in programmes) * 60
        listings, now = [], int(time.time())
        start = now - now % 86400
        start += (now - start) // cycle * cycle if cycle else 0
        index = 0
        while cycle and len(listings) < limit:
            p = programmes[index % len(programmes)]
            end = start + p["minutes"] * 60
            if end > now:
                listings.append({"id": str(index), "epg_id": str(ch["stream_id"]), "channel_id": ch.get("epg_channel_id", ""),
                                 "title": b64(p["title"]), "description": b64(p.get("description", "")), "lang": "pt",
                                 "start": utc(start), "end": utc(end), "start_timestamp": str(start), "stop_timestamp": str(end)})
            start, index = end, index + 1
        return {"epg_listings": listings}

    # -- M3U
    def xtream_m3u(self, xt, user):
        path = "%s/%%s/%s/%s/%%s.%%s" % (self.base(), user["username"], user["password"])
        live_ext = "m3u8" if self.arg("output") in ("m3u8", "hls") else "ts"
        names = {k: {c["category_id"]: c["category_name"] for c in xt[k]}
                 for k in ("liveCategories", "vodCategories", "seriesCategories")}
        rows = [(c.get("epg_channel_id", ""), c["name"], c.get("icon", ""), names["liveCategories"].get(c["category_id"], ""),
                 path % ("live", c["stream_id"], live_ext)) for c in xt["live"]]
        rows += [("", m["name"], m.get("icon", ""), names["vodCategories"].get(m["category_id"], ""),
                  path % ("movie", m["stream_id"], m.get("container_extension", "mp4"))) for m in xt["movies"]]
        rows += [("", e["title"], s.get("icon", ""), names["seriesCategories"].get(s["category_id"], ""),
                  path % ("series", e["id"], e.get("container_extension", "mp4"))) for s in xt["series"] for e in episodes_of([s])]
        if self.arg("type", "m3u_plus") != "m3u_plus":
            rows = [("", name, "", "", url) for _, name, _, _, url in rows]
        return rows

    def send_m3u(self, rows):
        lines = ["#EXTM3U"]
        for tvg_id, name, logo, group, url in rows:
            attrs = ' tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s"' % (tvg_id, name, logo, group)
            lines += ["#EXTINF:-1%s,%s" % (attrs if group or logo or tvg_id else "", name), url]
        self.send_text("\n".join(lines) + "\n", ctype="audio/x-mpegurl; charset=utf-8")

    # -- streams: /live|movie|series/<u>/<p>/<id>.<ext>, /<u>/<p>/<id>.<ext>, /live/<u>/<p>/<id>/<HLS segment>
    def stream(self, media, xt, parts):
        kind = parts[0] if parts[0] in ("live", "movie", "series") else None
        rest = parts[1:] if kind else parts
        if len(rest) not in (3, 4) or (len(rest) == 4 and kind not in ("live", None)):
            return self.send_text("não encontrado", 404)
        if not self.user(xt, rest[0], rest[1]):
            return self.send_text("Credenciais inválidas.", 401)
        name, _, ext = rest[2].partition(".")
        if kind in ("movie", "series"):
            items = xt["movies"] if kind == "movie" else episodes_of(xt["series"])
            item = next((i for i in items if str(i.get("stream_id", i.get("id"))) == name), None)
            if not item or ext != item.get("container_extension", "mp4"):
                return self.send_text("não encontrado", 404)
            return self.send_file(media["progressive"])
        channel = next((c for c in xt["live"] if str(c["stream_id"]) == name), None)
        if not channel or ext not in ("", "ts", "m3u8"):
            return self.send_text("canal não encontrado", 404)
        if len(rest) == 4:
            return self.send_file(media["hlsSegment"])
        if kind == "live" and ext == "ts" and channel.get("failFirst"):
            return self.send_text("variante .ts indisponível", 404)
        if ext != "m3u8":
            return self.send_file(media["progressive"])
        if channel.get("offAir"):
            return self.send_text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:8\n#EXT-X-MEDIA-SEQUENCE:0\n",
                                  ctype="application/vnd.apple.mpegurl")
        seconds = media["hlsSegment"]["seconds"]
        self.send_text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n"
                       "#EXTINF:%.3f,\n%s/0.%s\n#EXT-X-ENDLIST\n"
                       % (-(-seconds // 1), seconds, name, media["hlsSegment"]["file"].rpartition(".")[2]),
                       ctype="application/vnd.apple.mpegurl")

    def send_file(self, entry):
        with open(os.path.join(HERE, entry["file"]), "rb") as f:
            self.send_bytes(f.read(), entry["contentType"])

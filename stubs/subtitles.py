# Stand-in for the OpenSubtitles REST API v1: GET /subtitles, POST /download (both also under
# /api/v1) and the downloaded .srt files at /files/<file_name>. Needs the Api-Key header.
# Answers come from data["subtitles"].
import re

from common import Handler, norm

EPISODE_CODE = re.compile(r"\bs(\d{1,3})\s*e(\d{1,3})\b|\b(\d{1,2})x(\d{1,3})\b")


def srt(lines):
    """Numbered cues, 3 s each, one every 4 s from 00:00:01."""
    def stamp(ms):
        return "%02d:%02d:%02d,%03d" % (ms // 3600000, ms // 60000 % 60, ms // 1000 % 60, ms % 1000)
    cues = ["%d\n%s --> %s\n%s\n" % (n, stamp(1000 + 4000 * (n - 1)), stamp(4000 + 4000 * (n - 1)), text)
            for n, text in enumerate(lines, 1)]
    return "\n".join(cues)


def result(item):
    """One search hit; season/episode also sit in attributes, where the app reads them."""
    feature = {"feature_type": "Movie", "year": item.get("year"), "title": item["featureTitle"],
               "movie_name": item["featureTitle"]}
    attributes = {"language": item["language"], "download_count": item.get("downloadCount", 0),
                  "votes": item.get("votes", 0), "ratings": item.get("ratings", 0.0), "release": item.get("release", ""),
                  "feature_details": feature, "files": [{"file_id": item["fileId"], "file_name": item["fileName"]}]}
    if item.get("season") is not None:
        numbers = {"season_number": item["season"], "episode_number": item["episode"]}
        feature.update(numbers, feature_type="Episode", parent_title=item["featureTitle"],
                       movie_name="%s - S%02dE%02d" % (item["featureTitle"], item["season"], item["episode"]))
        attributes.update(numbers)
    return {"id": str(item["id"]), "type": "subtitle", "attributes": attributes}


class SubtitlesHandler(Handler):
    def path_of(self):
        return self.route[len("/api/v1"):] if self.route.startswith("/api/v1/") else self.route

    def authorized(self, subs):
        if self.headers.get("Api-Key", "") == subs.get("apiKey"):
            return True
        self.send_json({"message": "You cannot consume this service", "status": 401}, 401)
        return False

    def handle_get(self):
        data = self.store.load()
        subs, route = data["subtitles"], self.path_of()
        if route.startswith("/files/"):
            item = next((i for i in subs["items"] if i["fileName"] == route[len("/files/"):]), None)
            if not item:
                return self.send_text("not found", 404)
            return self.send_text(srt(item.get("lines", [])), ctype="application/x-subrip; charset=utf-8")
        if route != "/subtitles":
            return self.send_json({"message": "not found"}, 404)
        if not self.authorized(subs):
            return
        found = self.search(subs["items"])
        self.send_json({"total_pages": 1, "total_count": len(found), "per_page": 50, "page": 1,
                        "data": [result(i) for i in found[:50]]})

    def search(self, items):
        """query: contains-match either way on the title, an SxxEyy / NxM code in it gives season
        and episode; languages: comma list; type: movie|episode; season_number; episode_number."""
        query = norm(self.arg("query").replace(".", " "))
        code = EPISODE_CODE.search(query)
        season, episode = self.arg("season_number"), self.arg("episode_number")
        if code:
            season = season or code.group(1) or code.group(3)
            episode = episode or code.group(2) or code.group(4)
            query = norm(EPISODE_CODE.sub(" ", query))
        languages = {l.strip().lower() for l in self.arg("languages").split(",") if l.strip()}
        kind = {"movie": False, "episode": True}.get(self.arg("type").lower())

        def keep(item):
            title = norm(item["featureTitle"])
            return ((not query or query in title or title in query)
                    and (not languages or item["language"].lower() in languages)
                    and kind in (None, item.get("season") is not None)
                    and (not season or str(item.get("season")) == season.lstrip("0"))
                    and (not episode or str(item.get("episode")) == episode.lstrip("0")))

        key = {"ratings": "ratings", "votes": "votes"}.get(self.arg("order_by"), "downloadCount")
        return sorted(filter(keep, items), key=lambda i: i.get(key, 0), reverse=self.arg("order_direction") != "asc")

    def handle_post(self):
        data = self.store.load()
        subs = data["subtitles"]
        if self.path_of() != "/download":
            return self.send_json({"message": "not found"}, 404)
        if not self.authorized(subs):
            return
        body = self.body_json() or {}
        item = next((i for i in subs["items"] if str(i["fileId"]) == str(body.get("file_id"))), None)
        if not item:
            return self.send_json({"message": "Invalid file_id", "status": 404}, 404)
        self.send_json({"link": "%s/files/%s" % (self.store.base("subtitles"), item["fileName"]),
                        "file_name": item["fileName"], "requests": 1, "remaining": subs.get("remaining", 100)})

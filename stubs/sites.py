#!/usr/bin/env python3
"""Stand-in for the two web sites that the app scrapes, which can't be reached from here.

It answers as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort point at it) and serves, by
the request's host, the film site kinogo.club and the TV site 1ttv.org. Every page is rendered
from a catalogue file (catalogue.json beside this file, or the one given) in the markup that the
app's parsers read. Usage: sites.py [port [catalogue]]; the port defaults to 8118.
"""
import base64
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FILMS_HOST = 'http://kinogo.club'
PAGE_SIZE = 10
HERE = os.path.dirname(os.path.abspath(__file__))
PNG = open(os.path.join(HERE, 'picture.png'), 'rb').read()
# The player's link tables: each seed character trades places with the xseed one at its index.
TABLES = {'table1': ('ngU08IuldVHosTmZz9kYL2bayE', 'v7ec41D6GpBtXx3QJRiN5WwMf='),
          'table2': ('bzaclmepsJxdftioYkngryTwuv', '0123456789WGXMHRUZID=NQVBL')}
MARKER = 'tQ3N'


def film_url(film):
    return '%s/%d.html' % (FILMS_HOST, film['id'])


def poster_url(film):
    return '%s/uploads/%d.png' % (FILMS_HOST, film['id'])


def scramble(link, table):
    """The inverse of the player's unscrambling: Base64, the swaps in reverse order, a marker."""
    text = base64.b64encode(link.encode()).decode()
    seed, xseed = TABLES[table]
    for x, y in reversed(list(zip(seed, xseed))):
        text = text.replace(x, '\0').replace(y, x).replace('\0', y)
    assert MARKER not in text
    return MARKER + text + ('!' if table == 'table1' else '')


def player_script(film):
    if 'episodes' in film:
        params = 'm=video;pl=%s/playlist/%d.txt&uid=%d' % (FILMS_HOST, film['id'], film['id'])
    elif 'video' not in film:
        return ''
    elif film['player'] == 'playerjs':
        return 'var player = new Playerjs({id:"player", file:"%s"});' % film['video']
    else:
        params = 'id=player&file=%s&poster=%s' % (scramble(film['video'], film['player']), poster_url(film))
    return "var player = new Uppod({m: 'video', st: Base64.decode('%s')});" % base64.b64encode(params.encode()).decode()


def page(title, body):
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
            % (html.escape(title), body))


class FilmSite:
    def __init__(self, catalogue):
        self.genres = catalogue['genres']
        self.films = sorted(catalogue['films'], key=lambda f: -f['id'])  # newest first
        self.by_id = dict((str(f['id']), f) for f in self.films)

    def listing(self, films, number, search):
        start = (number - 1) * PAGE_SIZE
        if number < 1 or (start >= len(films) and not search):
            return None
        stories = []
        for film in films[start:start + PAGE_SIZE]:
            head = '<h2><a href="%s">%s</a></h2>' % (film_url(film), html.escape(film['title']))
            poster = '<a href="%s"><img src="%s"></a>' % (poster_url(film), poster_url(film))
            if search:
                image = '<a href="%s">Подробнее</a>%s' % (film_url(film), poster)
            else:
                image = '%s<ul><li itemprop="average">%s</li></ul>' % (poster, film['rating'])
            stories.append('<div class="shortstory">%s<div class="shortimg">%s</div></div>' % (head, image))
        links = ''.join('<a href="/%s/">%s</a>' % (g['slug'], g['name']) for g in self.genres)
        return page('Фильмы - смотреть фильмы онлайн бесплатно',
                    '<div class="leftblok_contener2">%s</div>%s' % (links, ''.join(stories)))

    def details(self, film):
        # Pages in the site's old template give the year and country as bare text.
        old = film.get('markup') == 'old'
        year = str(film['year']) if old else '<a href="/year/%s/">%s</a>' % (film['year'], film['year'])
        country = html.escape(film['country']) if old else '<a href="/country/">%s</a>' % html.escape(film['country'])
        names = dict((g['slug'], g['name']) for g in self.genres)
        genres = ', '.join('<a href="/%s/">%s</a>' % (slug, names[slug]) for slug in film['genres'])
        seasons = ''
        if 'series' in film:
            seasons = '<div class="quote">Все сезоны сериала: %s</div>' % ' '.join(
                '<a href="%s">%s</a>' % (film_url(f), html.escape(f['title']))
                for f in reversed(self.films) if f.get('series') == film['series'])
        fields = ''.join('<b>%s</b> %s<br>' % (label, html.escape(film[key])) for label, key in [
            ('Качество:', 'quality'), ('Перевод:', 'translation'), ('Продолжительность:', 'duration'),
            ('Премьера (РФ):', 'premiere'), ('Режиссер:', 'producer'), ('В ролях:', 'roles')])
        body = ('<h1>%s</h1><div class="fullstory" id="news-id-%d">%s<br>%s<br><a href="%s"><img src="%s"></a><br>'
                '<b>Год выпуска:</b> %s<br><b>Страна:</b> %s<br><b>Жанр:</b> %s<br>%s%s</div><script>%s</script>') % (
            html.escape(film['title']), film['id'], html.escape(film['description'][0]),
            html.escape(film['description'][1]), poster_url(film), poster_url(film), year, country, genres, fields,
            seasons, player_script(film))
        return page(film['title'], body)

    def answer(self, path, raw_query):
        query = parse_qs(raw_query, encoding='cp1251')  # the search form sends windows-1251
        parts = [p for p in path.split('/') if p]
        if path == '/':
            return 'text/html', self.listing(self.films, 1, False)
        if path == '/index.php' and query.get('do') == ['search']:
            words = query.get('story', [''])[0].lower()
            found = [f for f in self.films if words and words in f['title'].lower()]
            return 'text/html', self.listing(found, int(query.get('search_start', ['1'])[0]), True)
        if 2 <= len(parts) <= 3 and parts[-2] == 'page' and parts[-1].isdigit():
            slug = parts[0] if len(parts) == 3 else None
            if slug and slug not in [g['slug'] for g in self.genres]:
                return None
            films = [f for f in self.films if slug is None or slug in f['genres']]
            return 'text/html', self.listing(films, int(parts[-1]), False)
        name, ext = os.path.splitext(parts[-1]) if 1 <= len(parts) <= 2 else ('', '')
        film = self.by_id.get(name)
        if film is None:
            return None
        if len(parts) == 1 and ext == '.html':
            return 'text/html', self.details(film)
        if parts[0] == 'uploads' and ext == '.png':
            return 'image/png', PNG
        if parts[0] == 'playlist' and ext == '.txt' and 'episodes' in film:
            return 'text/plain', json.dumps({'playlist': film['episodes']}, ensure_ascii=False)
        return None


class TvSite:
    def __init__(self, catalogue):
        self.tv = catalogue['tv']
        self.channels = dict((str(c['id']), c) for c in self.tv['channels'])

    def answer(self, path, raw_query):
        query = parse_qs(raw_query)
        if path == '/channels.php':
            headers = ['<div class="best-channels-header">%s<a href="/category.php?cat=%d">Все</a></div>'
                       % (c['title'], c['id']) for c in self.tv['categories']]
            headers += ['<div class="best-channels-header">%s<a href="%s">%s</a></div>'
                        % (e['text'], e['href'], e['title']) for e in self.tv['excluded']]
            return 'text/html', page('Каналы', ''.join(headers))
        number = query.get('cat' if path == '/category.php' else 'id', [''])[0]
        if path == '/category.php' and number in [str(c['id']) for c in self.tv['categories']]:
            return 'text/html', page('Категория', ''.join(
                '<div class="best-channels-content"><a href="channel.php?id=%d"><img src="logos/%d.png"></a>'
                '<h5><a href="channel.php?id=%d">%s</a></h5></div>' % (c['id'], c['id'], c['id'], c['title'])
                for c in self.tv['channels'] if str(c['category']) == number))
        channel = self.channels.get(number)
        if path == '/channel.php' and channel and 'stream' in channel:
            return 'text/html', page(channel['title'],
                                     '<div id="ttv-player" data-stream_url="%s"></div>' % channel['stream'])
        logo = path[len('/logos/'):-len('.png')] if path.startswith('/logos/') and path.endswith('.png') else None
        if logo in self.channels:
            return 'image/png', PNG
        return None


class Proxy(BaseHTTPRequestHandler):
    sites = {}

    def do_GET(self):
        url = urlsplit(self.path)
        site = self.sites.get((url.hostname or self.headers.get('Host', '')).split(':')[0])
        answer = site.answer(url.path or '/', url.query) if site else None
        if answer is None or answer[1] is None:
            self.send_error(404 if site else 502)
            return
        kind, content = answer
        data = content if isinstance(content, bytes) else content.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', kind + ('' if isinstance(content, bytes) else '; charset=utf-8'))
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8118
    with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'catalogue.json'), encoding='utf-8') as f:
        catalogue = json.load(f)
    Proxy.sites = {'kinogo.club': FilmSite(catalogue), '1ttv.org': TvSite(catalogue)}
    ThreadingHTTPServer(('127.0.0.1', port), Proxy).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the two web sites that the app scrapes, which can't be reached from here.

It answers as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort point at it) and serves,
by the request's host, a small film catalogue for kinogo.club and a TV-channel list for 1ttv.org,
in the markup that the app's parsers read. Usage: sites.py [port] (default 8118).
"""
import base64
import hashlib
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FILMS_HOST = 'http://kinogo.club'
TV_HOST = 'http://1ttv.org'
PAGE_SIZE = 12
PNG = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'picture.png'), 'rb').read()

GENRES = [('Комедии', 'komedii'), ('Драмы', 'dramy'), ('Фантастика', 'fantastika'),
          ('Американские', 'amerikanskie'), ('Русские', 'russkie')]
ADJECTIVES = ['Тёмный', 'Последний', 'Быстрый', 'Тихий', 'Северный', 'Золотой']
NOUNS = ['город', 'берег', 'рейс', 'дом', 'лес', 'путь']
# The player's link tables: each seed character trades places with the xseed one at its index.
TABLES = {True: ('ngU08IuldVHosTmZz9kYL2bayE', 'v7ec41D6GpBtXx3QJRiN5WwMf='),
          False: ('bzaclmepsJxdftioYkngryTwuv', '0123456789WGXMHRUZID=NQVBL')}


def make_catalogue():
    """Films first, then two series of two seasons each; a higher id is a newer title."""
    films = []
    for n, (adj, noun) in enumerate((a, b) for a in ADJECTIVES for b in NOUNS):
        films.append({'title': '%s %s' % (adj, noun), 'genres': [GENRES[n % 3], GENRES[3 + n % 2]]})
    for name in ['Тайны следствия', 'Морской патруль']:
        for season in (1, 2):
            films.append({'title': '%s %d сезон' % (name, season), 'series': name,
                          'genres': [GENRES[1], GENRES[4]]})
    for i, film in enumerate(films, 1):
        film.update(id=i, year=2000 + i % 20, rating=round(1 + (i * 37 % 40) / 10, 1))
    return films


FILMS = make_catalogue()


def film_url(film):
    return '%s/%d.html' % (FILMS_HOST, film['id'])


def poster_url(film):
    return '%s/uploads/%d.png' % (FILMS_HOST, film['id'])


def scramble(link, first_table):
    """The inverse of the player's unscrambling: Base64, the swaps in reverse order, a marker."""
    text = base64.b64encode(link.encode()).decode()
    seed, xseed = TABLES[first_table]
    for x, y in reversed(list(zip(seed, xseed))):
        text = text.replace(x, '\0').replace(y, x).replace('\0', y)
    assert 'tQ3N' not in text
    return 'tQ3N' + text + ('!' if first_table else '')


def player_script(film):
    if 'series' in film:
        params = 'm=video;pl=%s/playlist/%d.txt&uid=%d' % (FILMS_HOST, film['id'], film['id'])
    elif film['id'] % 3 == 0:
        return 'var player = new Playerjs({id:"player", file:"%s/video/%d.mp4"});' % (FILMS_HOST, film['id'])
    else:
        link = scramble('%s/video/%d.mp4' % (FILMS_HOST, film['id']), film['id'] % 3 == 1)
        params = 'id=player&file=%s&poster=%s' % (link, poster_url(film))
    return "var player = new Uppod({m: 'video', st: Base64.decode('%s')});" % base64.b64encode(params.encode()).decode()


def page(title, body):
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
            % (html.escape(title), body))


def listing(films, number, search):
    start = (number - 1) * PAGE_SIZE
    if number < 1 or (start >= len(films) and not search):
        return None
    stories = []
    for film in films[start:start + PAGE_SIZE]:
        head = '<h2><a href="%s">%s</a></h2>' % (film_url(film), html.escape(film['title']))
        if search:
            image = '<a href="%s">Подробнее</a><a href="%s"><img src="%s"></a>' % (
                film_url(film), poster_url(film), poster_url(film))
        else:
            image = '<a href="%s"><img src="%s"></a><ul><li itemprop="average">%s</li></ul>' % (
                poster_url(film), poster_url(film), film['rating'])
        stories.append('<div class="shortstory">%s<div class="shortimg">%s</div></div>' % (head, image))
    genres = ''.join('<a href="/%s/">%s</a>' % (slug, name) for name, slug in GENRES)
    return page('Фильмы - смотреть фильмы онлайн бесплатно',
                '<div class="leftblok_contener2">%s</div>%s' % (genres, ''.join(stories)))


def details(film):
    fid = film['id']
    year = '<a href="/year/%d/">%d</a>' % (film['year'], film['year']) if fid % 2 else str(film['year'])
    country = '<a href="/usa/">США</a>' if fid % 2 else 'Россия'
    genres = ', '.join('<a href="/%s/">%s</a>' % (slug, name) for name, slug in film['genres'])
    seasons = ''
    if 'series' in film:
        seasons = '<div class="quote">Все сезоны сериала: %s</div>' % ' '.join(
            '<a href="%s">%s</a>' % (film_url(f), html.escape(f['title']))
            for f in FILMS if f.get('series') == film['series'])
    body = ('<h1>%(title)s</h1><div class="fullstory" id="news-id-%(id)d">История номер %(id)d.<br>'
            'Продолжение истории.<br><a href="%(poster)s"><img src="%(poster)s"></a><br>'
            '<b>Год выпуска:</b> %(year)s<br><b>Страна:</b> %(country)s<br><b>Жанр:</b> %(genres)s<br>'
            '<b>Качество:</b> HDRip<br><b>Перевод:</b> Профессиональный (многоголосый)<br>'
            '<b>Продолжительность:</b> %(minutes)d мин.<br><b>Премьера (РФ):</b> %(day)d марта %(yr)d<br>'
            '<b>Режиссер:</b> Режиссёр %(id)d<br><b>В ролях:</b> Актёр %(id)d, Актриса %(id)d<br>%(seasons)s'
            '</div><script>%(script)s</script>') % dict(
        title=html.escape(film['title']), id=fid, poster=poster_url(film), year=year, country=country,
        genres=genres, minutes=80 + fid, yr=film['year'], day=1 + fid % 28, seasons=seasons, script=player_script(film))
    return page(film['title'], body)


def film_site(path, raw_query):
    query = parse_qs(raw_query, encoding='cp1251')
    parts = [p for p in path.split('/') if p]
    if path == '/':
        return 'text/html', listing(FILMS[::-1], 1, False)
    if path == '/index.php' and query.get('do') == ['search']:
        words = query.get('story', [''])[0].lower()
        found = [f for f in FILMS[::-1] if words and words in f['title'].lower()]
        return 'text/html', listing(found, int(query.get('search_start', ['1'])[0]), True)
    if len(parts) >= 2 and parts[-2] == 'page' and parts[-1].isdigit() and len(parts) <= 3:
        slug = parts[0] if len(parts) == 3 else None
        if slug and slug not in dict((s, n) for n, s in GENRES):
            return None
        films = [f for f in FILMS[::-1] if slug is None or slug in [s for n, s in f['genres']]]
        return 'text/html', listing(films, int(parts[-1]), False)
    by_id = dict((f['id'], f) for f in FILMS)
    name, ext = os.path.splitext(parts[-1]) if len(parts) == 2 or len(parts) == 1 else ('', '')
    if not name.isdigit() or int(name) not in by_id:
        return None
    film = by_id[int(name)]
    if len(parts) == 1 and ext == '.html':
        return 'text/html', details(film)
    if parts[0] == 'uploads' and ext == '.png':
        return 'image/png', PNG
    if parts[0] == 'playlist' and ext == '.txt' and 'series' in film:
        return 'text/plain', json.dumps({'playlist': [
            {'comment': '%d серия<br>%s' % (n, film['title']), 'file': '%s/video/%d-%d.mp4' % (FILMS_HOST, film['id'], n)}
            for n in (1, 2, 3)]}, ensure_ascii=False)
    return None


TV_CATEGORIES = [(5, 'Эфирные'), (3, 'Спортивные'), (7, 'Детские')]
TV_EXCLUDED = [('/radio.php', 'Слушать', 'Радио'), ('/player.php', 'Смотреть', 'ТВ Плеер'),
               ('/playlist.php', 'Скачать', 'Плейлист')]
CHANNELS = [(1, 'Первый', 5), (2, 'Россия 1', 5), (3, 'НТВ', 5), (4, 'Матч ТВ', 3), (5, 'Футбол', 3),
            (6, 'Карусель', 7), (7, 'Мульт', 7), (8, 'СТС', 5)]


def tv_site(path, raw_query):
    query = parse_qs(raw_query)
    if path == '/channels.php':
        headers = ['<div class="best-channels-header">%s <a href="/category.php?cat=%d">Все</a></div>' % (title, cat)
                   for cat, title in TV_CATEGORIES]
        headers += ['<div class="best-channels-header">%s <a href="%s">%s</a></div>' % (text, href, title)
                    for href, text, title in TV_EXCLUDED]
        return 'text/html', page('Каналы', ''.join(headers))
    number = query.get('cat' if path == '/category.php' else 'id', [''])[0]
    number = int(number) if number.isdigit() else 0
    if path == '/category.php' and number in dict(TV_CATEGORIES):
        return 'text/html', page('Категория', ''.join(
            '<div class="best-channels-content"><a href="channel.php?id=%d"><img src="logos/%d.png"></a>'
            '<h5><a href="channel.php?id=%d">%s</a></h5></div>' % (cid, cid, cid, name)
            for cid, name, cat in CHANNELS if cat == number))
    channel = dict((c[0], c[1]) for c in CHANNELS).get(number)
    if path == '/channel.php' and channel:
        stream = 'acestream://' + hashlib.sha1(channel.encode()).hexdigest()
        return 'text/html', page(channel, '<div id="ttv-player" data-stream_url="%s"></div>' % stream)
    if path.startswith('/logos/') and path[7:-4] in [str(c[0]) for c in CHANNELS] and path.endswith('.png'):
        return 'image/png', PNG
    return None


SITES = {'kinogo.club': film_site, '1ttv.org': tv_site}


class Proxy(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get('Host', '')).split(':')[0]
        site = SITES.get(host)
        answer = site(url.path or '/', url.query) if site else None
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
    ThreadingHTTPServer(('127.0.0.1', port), Proxy).serve_forever()

#!/usr/bin/env python3
"""Writes every image, sprite, map and script the game loads into src/main/assets.

Placeholder art (one plain shape a picture, a few pixel-font words) and data in its plainest
working form. Python 3 standard library only; every run writes the same bytes.
Formats (read by the code): LoadScript .dat (u16 count, u16 offsets, entries; LE fields),
.MMR sprites, .map grids (s32 LE width, height, cells base|bg<<8|fg<<16|obj<<24), PNG images.
Run: python3 tools/make_assets.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


def put(path, data):
	p = os.path.join(OUT, path)
	os.makedirs(os.path.dirname(p), exist_ok=True)
	with open(p, 'wb') as f:
		f.write(data)


# ------------------------------------------------------------------ pictures

# 3x5 pixel font: one digit 0-7 a row, bit 4 is the left column
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.+-/%: ', (
	'25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 '
	'65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 75557 26227 61247 61216 '
	'55711 74616 34757 71222 75757 75716 22202 61202 00002 02720 00700 11244 51245 02020 00000').split()))


class Pic:
	def __init__(self, w, h, c=0):
		self.w, self.h = w, h
		self.px = bytearray(self.rgba(c) * (w * h))

	@staticmethod
	def rgba(c):
		return bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

	def rect(self, x, y, w, h, c):
		x0, y0, x1, y1 = max(0, x), max(0, y), min(self.w, x + w), min(self.h, y + h)
		if x1 <= x0:
			return self
		row = self.rgba(c) * (x1 - x0)
		for j in range(y0, y1):
			self.px[(j * self.w + x0) * 4:(j * self.w + x1) * 4] = row
		return self

	def frame(self, c, t=2):
		self.rect(0, 0, self.w, t, c).rect(0, self.h - t, self.w, t, c)
		return self.rect(0, 0, t, self.h, c).rect(self.w - t, 0, t, self.h, c)

	def poly(self, pts, c):
		col = self.rgba(c)
		for j in range(self.h):
			for i in range(self.w):
				x, y, inside = i + .5, j + .5, False
				for k in range(len(pts)):
					(ax, ay), (bx, by) = pts[k], pts[k - 1]
					if (ay > y) != (by > y) and x < ax + (y - ay) * (bx - ax) / (by - ay):
						inside = not inside
				if inside:
					self.px[(j * self.w + i) * 4:(j * self.w + i) * 4 + 4] = col
		return self

	def oval(self, c, m=0):
		col, rx, ry = self.rgba(c), self.w / 2 - m, self.h / 2 - m
		for j in range(self.h):
			for i in range(self.w):
				if ((i + .5 - self.w / 2) / rx) ** 2 + ((j + .5 - self.h / 2) / ry) ** 2 <= 1:
					self.px[(j * self.w + i) * 4:(j * self.w + i) * 4 + 4] = col
		return self

	def text(self, s, c=0xff000000, k=2, cx=None, cy=None):
		# centred on (cx, cy), by default the middle of the picture
		s = s.upper()
		w = len(s) * 4 * k - k
		x0 = (self.w // 2 if cx is None else cx) - w // 2
		y0 = (self.h // 2 if cy is None else cy) - 5 * k // 2
		for n, ch in enumerate(s):
			for r, v in enumerate(FONT.get(ch, '00000')):
				for b in range(3):
					if int(v) & (4 >> b):
						self.rect(x0 + (n * 4 + b) * k, y0 + r * k, k, k, c)
		return self

	def png(self):
		raw = b''.join(b'\0' + bytes(self.px[j * self.w * 4:(j + 1) * self.w * 4]) for j in range(self.h))

		def chunk(t, d):
			return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
		return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
				+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

	def save(self, path):
		# .jpg names hold PNG bytes too: BitmapFactory reads the content, not the name
		put(path if '.' in os.path.basename(path) else path + '.png', self.png())
		return self


def label(w, h, c, word='', tc=0xff000000, k=2, border=0xff202020):
	# a framed rectangle with an optional word
	p = Pic(w, h, c).frame(border)
	return p.text(word, tc, k) if word else p


def box(path, *a, **kw):
	return label(*a, **kw).save(path)


def ball(path, d, c, word='', tc=0xff000000, k=2):
	p = Pic(d, d).oval(0xff202020).oval(c, 2)
	if word:
		p.text(word, tc, k)
	return p.save(path)


# ------------------------------------------------------------------ scripts

def vs(s):
	return s.encode('utf-8') + b'\0'


def i8(v):
	return struct.pack('<b', v)


def i16(v):
	return struct.pack('<h', v)


def i32(v):
	return struct.pack('<i', v)


def dat(name, entries):
	# dat<lang>/ and datko/ in the same layout: non-Korean readers read datko/ in step
	off = [(len(entries) + 2) * 2]
	for e in entries:
		off.append(off[-1] + len(e))
	data = struct.pack('<%dH' % (len(off) + 1), len(entries), *off) + b''.join(entries)
	assert len(data) < 65536
	for d in ('daten', 'datko'):
		put('%s/%s.dat' % (d, name), data)


def sc(cmd, val='', x=0, y=0, z=0):
	# ScriptHandler line: command, value, x, y, z
	return vs(cmd) + vs(val) + i16(x) + i16(y) + i32(z)


# ------------------------------------------------------------------ sprites (.MMR)

def mmr(name, pics, motions):
	"""pics: Pic list (mmr/<name>/<i>.png); motions: list of (delay ms, frames);
	a frame is a list of pieces (1-based picture index, x, y), drawn top-left at point+(x,y)."""
	b = bytearray([len(motions)])
	for delay, frames in motions:
		b += struct.pack('<BH', len(frames), delay)
		for fr in frames:
			b.append(len(fr))
			for idx, x, y in fr:
				b += struct.pack('<BI', idx, ((x & 0xffff) << 16) | (y & 0xffff))
	put('mmr/%s.MMR' % name, bytes(b))
	for i, p in enumerate(pics):
		p.save('mmr/%s/%d.png' % (name, i))


def centred(i, p, dy=0):
	return (i, -p.w // 2, -p.h // 2 + dy)


def one(name, pic, frames=1, delay=100, bob=0):
	mmr(name, [pic], [(delay, [[centred(1, pic, -bob * (f % 2))] for f in range(frames)])])


def car(name, length, width, c):
	# 8 headings x 2 frames: img[(dir<<1)+n], motion dir = frames 2dir+1, 2dir+2
	pics = []
	for d in range(8):
		s = 0.7071 if d & 1 else 1.0
		fx, fy = [(0, -1), (s, -s), (1, 0), (s, s), (0, 1), (-s, s), (-1, 0), (-s, -s)][d]
		sx, sy = -fy, fx
		hl, hw = length / 2, width / 2
		ext_x = abs(fx) * hl + abs(sx) * hw
		ext_y = abs(fy) * hl + abs(sy) * hw
		w, h = int(ext_x * 2) + 2, int(ext_y * 2) + 2
		ox, oy = w / 2, h / 2

		def quad(a0, a1, b):
			return [(ox + fx * a + sx * e, oy + fy * a + sy * e) for a, e in ((a0, -b), (a1, -b), (a1, b), (a0, b))]
		for n in range(2):
			p = Pic(w, h).poly(quad(-hl, hl, hw), 0xff202020).poly(quad(-hl + 1.5, hl - 1.5, hw - 1.5), c)
			p.poly(quad(hl * .35, hl * .75, hw - 3), 0xffc8e8ff if n == 0 else 0xff80b0d0)
			pics.append(p)
	mmr(name, pics, [(100, [[centred(2 * d + 1, pics[2 * d])], [centred(2 * d + 2, pics[2 * d + 1])]]) for d in range(8)])


def person(name, c):
	# motions 0-3 walk up/right/down/left, 4-7 call facing up/right/down/left, 8 angry
	pics = [Pic(16, 30).rect(3, 8, 10, 22, c).oval(0xffe0b090, 5),
			Pic(16, 30).rect(3, 10, 10, 20, c).oval(0xffe0b090, 5),
			Pic(20, 30).rect(5, 8, 10, 22, c).rect(15, 0, 4, 14, c).oval(0xffe0b090, 7),
			Pic(16, 30).rect(3, 8, 10, 22, 0xffe02020).oval(0xffe0b090, 5)]
	walk = (120, [[centred(1, pics[0])], [centred(2, pics[1])]])
	call = (200, [[centred(3, pics[2])], [centred(3, pics[2], -3)]])
	mmr(name, pics, [walk] * 4 + [call] * 4 + [(200, [[centred(4, pics[3])]])])


# ------------------------------------------------------------------ maps

ROAD_BG, GROUND_BG, WALK_BG, GAS_BG, SHOP_BG, FINISH_BG, CHECK_BG = 2, 1, 3, 4, 5, 6, 7
BG_COLOR = {0: 0xff101010, GROUND_BG: 0xff3c8c3c, ROAD_BG: 0xff505050, WALK_BG: 0xffb4b4b4,
			GAS_BG: 0xffe6c800, SHOP_BG: 0xff0078e6, FINISH_BG: 0xfff0f0f0, CHECK_BG: 0xff80c0ff}


class Grid:
	def __init__(self, w, h):
		self.w, self.h = w, h
		self.base = [0] * (w * h)
		self.bg = [GROUND_BG] * (w * h)

	def set(self, x, y, base, bg=ROAD_BG):
		self.base[y * self.w + x] = base
		self.bg[y * self.w + x] = bg

	def get(self, x, y):
		return self.base[y * self.w + x]

	def save(self, name):
		cells = [b | g << 8 for b, g in zip(self.base, self.bg)]
		put(name + '.map', struct.pack('<%di' % (2 + len(cells)), self.w, self.h, *cells))

	def minimap(self, k=1):
		# k px a tile
		p = Pic(self.w * k, self.h * k)
		for j in range(self.h):
			row = b''.join(Pic.rgba(BG_COLOR[g]) * k for g in self.bg[j * self.w:(j + 1) * self.w])
			for r in range(k):
				p.px[(j * k + r) * p.w * 4:(j * k + r + 1) * p.w * 4] = row
		return p


def ring(name, w, h, band, checkpoints=True):
	"""A rectangular ring road with walls; finish line (27) across the left side, so the car starts
	facing up and laps clockwise; checkpoints 28 top, 29 right, 30 bottom."""
	g = Grid(w, h)
	for y in range(2, h - 2):
		for x in range(2, w - 2):
			if x < 2 + band or x >= w - 2 - band or y < 2 + band or y >= h - 2 - band:
				g.set(x, y, 10)
	ym, xm = h // 2, w // 2
	for i in range(band):
		g.set(2 + i, ym, 27, FINISH_BG)
		if checkpoints:
			g.set(xm, 2 + i, 28, CHECK_BG)
			g.set(w - 3 - i, ym, 29, CHECK_BG)
			g.set(xm, h - 3 - i, 30, CHECK_BG)
	track_files(name, g)
	return g


def corridor(name, h):
	# straight road three tiles wide (columns 4-6) going up; finish line at row h-5
	g = Grid(11, h)
	for y in range(2, h - 2):
		for x in range(4, 7):
			g.set(x, y, 27 if y == h - 5 else 10, FINISH_BG if y == h - 5 else ROAD_BG)
	track_files(name, g)
	return g


def track_files(name, g):
	g.save(name)
	g.minimap().save('img/' + name)			# Lap minimap, 1 px a tile
	Pic(120, 120, 0xff202020).frame(0xffffffff).text(name, 0xffffffff, 4).save('img/cs/' + name)


# town: 420x360 tiles, two-lane roads every 16 tiles, an outer ring road, blocks of sidewalk
# around buildings; traffic drives on the right and turns right where a road ends at the ring
W, H = 420, 360
VC = [1 + 16 * k for k in range(27)]		# vertical road: column c down (13), c+1 up (11)
HR = [5 + 16 * m for m in range(23)]		# horizontal road: row r left (14), r+1 right (12)
GAS = [(x, 356) for x in range(391, 397)]
SHOP = [(x, 356) for x in range(407, 413)]
START = (412, 358)
ZONE1_X = 200								# zone 1 is x < 200, zone 0 the rest
BLOCK0 = [(ZONE1_X, r + i, 0) for r in HR for i in (0, 1)]


def town():
	g = Grid(W, H)
	for y in range(4, H):
		for x in range(W):
			g.set(x, y, 5, WALK_BG)
	for c in VC[:-1]:
		for r in HR[:-1]:
			for y in range(r + 3, r + 15):
				for x in range(c + 3, c + 15):
					g.set(x, y, 0, GROUND_BG)
	for c in VC:
		for y in range(5, 359):
			g.set(c, y, 13)
			g.set(c + 1, y, 11)
	for r in HR:
		for x in range(1, 419):
			g.set(x, r, 14)
			g.set(x, r + 1, 12)
	for c in VC[1:-1]:
		for r in HR[1:-1]:
			for i in (0, 1):
				for j in (0, 1):
					g.set(c + i, r + j, 10)
	for c in (1, 417):
		for r in HR[1:-1]:
			for j in (0, 1):
				g.set(c, r + j, 13)
				g.set(c + 1, r + j, 11)
	# ring corners: each lane turns onto the next side
	for x, y, t in ((1, 5, 13), (2, 5, 14), (1, 6, 13), (2, 6, 12), (417, 5, 14), (418, 5, 14), (417, 6, 13),
					(418, 6, 11), (1, 357, 13), (2, 357, 11), (1, 358, 12), (2, 358, 12), (417, 357, 14),
					(418, 357, 11), (417, 358, 12), (418, 358, 11)):
		g.set(x, y, t)
	for x, y in GAS:
		g.set(x, y, 36, GAS_BG)
	for x, y in SHOP:
		g.set(x, y, 37, SHOP_BG)
	return g


# ------------------------------------------------------------------ town data

DEST = [
	# zone 0; entry 0 is the tutorial fare
	[(386, 330), (210, 20), (306, 20), (402, 20), (258, 100), (354, 100), (210, 180), (306, 180),
	 (402, 180), (258, 260), (354, 260), (210, 340), (306, 340)],
	# zone 1
	[(18, 20), (114, 20), (66, 100), (162, 100), (18, 180), (114, 180), (66, 260), (162, 260),
	 (18, 340), (114, 340), (178, 340)]]
# quests: flag, type (2 box run, 3 route), time limit s, silver s, gold s, reward (gold = v/4)
BOX_RUN = dict(flag=(380, 358), time=(90, 60, 40), reward=400,
			   boxes=[(386, 350), (386, 330), (386, 310), (374, 309), (369, 330), (369, 352)])
ROUTE = dict(flag=(350, 358), time=(120, 80, 50), reward=600, dest=(306, 300), overlay=(290, 290, 80, 70),
			 closed=[(337, 345, 0), (338, 345, 1), (321, 345, 0), (322, 345, 1), (305, 330, 0), (306, 330, 1)])
# world map places (tiles): a tap sets the destination 4 tiles above the marker
WM = [[(258, 60), (354, 200), (274, 300)], [(226, 124), (386, 264), (98, 154), (50, 284)]]


def town_files():
	g = town()
	# on roads: the start and the reset cell (412,358), fares, flags, boxes, the route's end
	for x, y in [START] + DEST[0] + DEST[1] + BOX_RUN['boxes'] + [BOX_RUN['flag'], ROUTE['flag'], ROUTE['dest']]:
		assert g.get(x, y) >= 10, (x, y)
	assert g.get(416, 359) == 5 and g.get(416, 358) >= 10
	g.save('map')
	mini = g.minimap()
	mini.save('img/map0')
	g.minimap(2).save('img/wm0')
	z = Pic(W // 10, H // 10)
	for j in range(z.h):
		z.rect(0, j, ZONE1_X // 10, 1, 0xff804010).rect(ZONE1_X // 10, j, z.w, 1, 0xff408000)
	z.save('img/zone')						# zone = blue high nibble
	Pic(W // 10, H // 10).rect(0, 0, ZONE1_X // 10, H // 10, 0xa0000000).save('img/wmm0')
	Pic(W // 10, H // 10).save('img/wmm1')
	ox, oy, ow, oh = ROUTE['overlay']
	ev = Pic(ow, oh)
	for j in range(oh):
		ev.px[j * ow * 4:(j + 1) * ow * 4] = mini.px[((oy + j) * W + ox) * 4:((oy + j) * W + ox + ow) * 4]
	for x, y, i in ROUTE['closed']:
		ev.rect(x - ox, y - oy, 1, 1, 0xffff0000)
	ev.rect(ROUTE['dest'][0] - ox, ROUTE['dest'][1] - oy, 1, 1, 0xffff00ff).save('img/event1')

	for n, d in enumerate(DEST):
		dat('dest%d' % n, [i16(x) + i16(y) for x, y in d])
	b, r = BOX_RUN, ROUTE
	dat('event0', [
		i16(b['flag'][0]) + i16(b['flag'][1]) + i8(0) + i8(2) + b''.join(i16(v) for v in b['time'] + (b['reward'],)),
		i16(r['flag'][0]) + i16(r['flag'][1]) + i8(0) + i8(3) + b''.join(i16(v) for v in r['time'] + (r['reward'],))
		+ i16(r['dest'][0]) + i16(r['dest'][1]) + i16(r['overlay'][0]) + i16(r['overlay'][1])])
	dat('e0', [i16(x) + i16(y) for x, y in b['boxes']])
	dat('e1', [i16(x) + i16(y) + i16(i) for x, y, i in r['closed']])	# idx 0/1: objects 132/133
	dat('block0', [i16(x) + i16(y) + i16(i) for x, y, i in BLOCK0])
	for k in (0, 1):
		dat('wm%d' % k, [i16(x) + i16(y) for x, y in WM[k]])
	dat('zone', [i16(100) + i16(180) + i16(0)])	# row k: lock marker of zone k+1


# ------------------------------------------------------------------ tracks

def tracks():
	ta = [('zt0', 'Ring Road', 36, 28, 4, 2, 12000, 0, 'Two laps round the block.'),
		  ('zt1', 'Long Oval', 50, 30, 4, 2, 15000, 0, 'Two laps on a long oval.')]
	dr = [('zd0', 'Drift Square', 40, 32, 5, 1, 9000, 300, 'One lap. Drift for points.'),
		  ('zd1', 'Drift Oval', 48, 36, 5, 2, 15000, 600, 'Two laps. Drift for points.')]
	for lv, lst in enumerate((ta, dr)):
		rows = []
		for key, title, w, h, band, laps, limit, score, text in lst:
			ring(key, w, h, band)
			rows.append(vs(key) + vs(title) + vs(key) + i32(laps) + i32(limit) + (i32(score) if lv == 1 else b'') + vs(text))
			# track script: a start sign beside the finish line
			dat(key, [sc('img', 'imgen/ta/sign.png', 0, h // 2, 1)])
		dat('talist%d' % lv, rows)

	# tutorial: type 3 lesson (beat bronze time), 4 race, 5 drift score, 6 collect all items
	corridor('tu00', 50)
	s00 = [sc('set', 'dr', 1), sc('img', 'imgen/tu/a0.png', 250, 110)]
	s00 += [sc('chk', 'rp', x, 20, 6) for x in (4, 5, 6)] + [sc('wait'), sc('set', 'dr', 0),
			sc('img', 'imgen/tu/a1.png', 250, 110), sc('img', 'imgen/tu/box.png', 4, 10, 1)]
	s00 += [sc('chk', 'st', x, y, 25) for y in range(6, 11) for x in (4, 5, 6)]	# stopped in rows 6-10
	s00 += [sc('wait'), sc('img', 'imgen/tu/a2.png', 250, 110), sc('clear')]
	assert len(s00) == 27

	ring('tu01', 30, 24, 3, False)
	s01 = [sc('if', 'pgr', 1, 0, 3), sc('img', 'imgen/tu/b0.png', 250, 110), sc('if', 'pgr', 0, 0, 4),
		   sc('img', 'imgen/tu/b1.png', 250, 110)]
	s01 += [sc('chk', 'rp', x, 12, 8) for x in (25, 26, 27)] + [sc('wait'), sc('img', 'imgen/tu/b2.png', 250, 110)]
	s01 += [sc('chk', 'rp', x, 15, 13) for x in (2, 3, 4)] + [sc('wait'), sc('clear')]
	assert len(s01) == 14

	ring('tu10', 36, 28, 4, False)
	s10 = [sc('img', 'imgen/tu/c0.png', 250, 110)] + [sc('chk', 'rp', x, 14, 6) for x in range(30, 34)] + [sc('wait')]
	s10 += [sc('chk', 'rp', x, 17, 11) for x in range(2, 6)] + [sc('wait'), sc('clear')]

	ring('tu11', 40, 30, 5, False)
	s11 = [sc('img', 'imgen/tu/c1.png', 250, 110), sc('chk', 'dr', 300, 0, 3), sc('wait'), sc('clear')]

	ring('tu20', 36, 28, 4, False)
	s20 = [sc('set', 'it', x, y, 0) for x, y in ((4, 8), (10, 4), (18, 4), (26, 4), (31, 10), (31, 18), (18, 23), (10, 23))]
	s20 += [sc('img', 'imgen/tu/c2.png', 250, 110), sc('wait')]

	corridor('tu21', 90)
	s21 = [sc('img', 'imgen/tu/c3.png', 250, 110)] + [sc('chk', 'rp', x, 20, 5) for x in (4, 5, 6)] + [sc('wait'), sc('clear')]

	for key, s in (('tu00', s00), ('tu01', s01), ('tu10', s10), ('tu11', s11), ('tu20', s20), ('tu21', s21)):
		dat(key, s)
	tu = [[('tu00', 'Go and Stop', 0, 3, 9000, (6000, 3000, 2000), 'Drive up the road, then stop in the box.', 0),
		   ('tu01', 'Steering', 0, 3, 12000, (9000, 4000, 2500), 'Steer round the corners and come back.', 0)],
		  [('tu10', 'First Race', 0, 4, 12000, (9000, 4500, 3000), 'Race one lap against the clock.', 100),
		   ('tu11', 'Drift', 0, 5, 9000, (200, 400, 800), 'Turn hard at speed to drift and score.', 100)],
		  [('tu20', 'Coins', 0, 6, 15000, (12000, 6000, 4000), 'Collect every coin on the track.', 100),
		   ('tu21', 'Boost', 0, 4, 6000, (4000, 2000, 1400), 'Hold boost on the long straight.', 100)]]
	for n, lst in enumerate(tu):
		dat('tulist%d' % n, [vs(k) + vs(t) + vs(k) + i32(lv) + i32(gt) + i32(lim) + b''.join(i32(m) for m in md) + vs(d)
							  + i16(0) * 4 + i16(boost) for k, t, lv, gt, lim, md, d, boost in lst])

	for name, word in (('a0', 'HOLD GO TO DRIVE UP'), ('a1', 'BRAKE AND STOP IN THE BOX'), ('a2', 'WELL DONE!'),
					   ('b0', 'WELCOME! FOLLOW THE ROAD'), ('b1', 'STEER ROUND THE CORNERS'),
					   ('b2', 'NOW BACK TO THE START'), ('c0', 'RACE ONE LAP'), ('c1', 'TURN HARD TO DRIFT'),
					   ('c2', 'COLLECT ALL COINS'), ('c3', 'HOLD BOOST AND GO')):
		box('img/tu/%s.png' % name, 300, 36, 0xc0000000, word, 0xffffff00)
	Pic(150, 250).frame(0xffffff00, 4).save('img/tu/box.png')
	box('img/ta/sign.png', 80, 24, 0xffffffff, 'START')


# ------------------------------------------------------------------ garage, store, quests

PART_TYPES = [  # (name, stat index speed/acc/brake/grip/hull/fuel/nos, step)
	('Charger', 0, 4), ('Piston', 1, 3), ('Plug', 1, 2), ('Intercooler', 0, 2), ('Camshaft', 0, 3), ('ECU', 1, 4),
	('Tires', 3, 4), ('Brakes', 2, 4), ('Suspension', 3, 3), ('Gearbox', 1, 3), ('Clutch', 1, 2),
	('Fuel Tank', 5, 10), ('Bumper', 4, 10), ('Armor', 4, 20), ('Nitro Tank', 6, 10), ('Nitro Valve', 6, 5),
	('Horn', 1, 1), ('Roof Sign', 0, 1), ('Spoiler', 3, 2), ('Stripes', 0, 1), ('Wheels', 3, 2), ('Charm', 4, 5)]
CATS = ['Engine', 'Chassis', 'Tank']


def stats(idx, v, n=7):
	return [v if i == idx else 0 for i in range(n)]


def garage():
	cols = [0xffd04040, 0xff40a040, 0xff4060d0, 0xffd0a020]
	for t, (name, st, step) in enumerate(PART_TYPES):
		box('img/grg/item/t%d.png' % t, 60, 60, cols[(t > 5) + (t > 10) + (t > 15)], name[:4])
		dat('item%d' % t, [
			vs(name + ' S') + vs('t%d' % t) + i32(100 + 20 * t) + i32(0) + i8(1) + i8(0)
			+ vs('A street ' + name.lower() + '.') + b''.join(i16(v) for v in stats(st, step)),
			vs(name + ' R') + vs('t%d' % t) + i32(0) + i32(10) + i8(3) + i8(0)
			+ vs('A racing ' + name.lower() + '. Paid in velnerel.') + b''.join(i16(v) for v in stats(st, step * 2))])
	first = [0, 6, 11, 16]
	for c in range(3):
		slots = [vs('t%d' % (first[c] + i)) if first[c] + i < first[c + 1] else vs('') for i in range(6)]
		rows = [(CATS[c] + ' Custom', 100, 0, 1, 1, 'Tune this part group slot by slot.', (0, 0, 0, 0)),
				(CATS[c] + ' Sport', 800, 0, 3, 0, 'A ready-made sport set.', (6, 4, 2, 2)),
				(CATS[c] + ' Racing', 0, 30, 8, 0, 'A racing set, paid in velnerel.', (12, 8, 4, 4))]
		for n, r in enumerate(rows):
			box('img/grg/item/k%d_%d.png' % (c, n), 100, 100, cols[c], r[0].split()[1][:5])
		dat('package%d' % c, [vs(nm) + vs('k%d_%d' % (c, n)) + i32(p) + i32(m) + i8(lv) + i8(tp) + vs(tx)
							   + b''.join(i16(v) for v in st) + i16(0) + b''.join(slots)
							   for n, (nm, p, m, lv, tp, tx, st) in enumerate(rows)])
	box('img/grg/item/k3_0.png', 100, 100, cols[3], 'EXTRA')
	dat('package3', [vs('Extras') + vs('k3_0') + i32(0) + i32(0) + i8(1) + i8(1) + vs('Extra parts and dress-up.')
					 + i16(0) * 5 + vs('t16') + vs('t17') + vs('t18') + vs('t19') + vs('t20') + vs('t21')])
	cars = [('Basic Taxi', 0, 0, 1, 'The city taxi you start with.', (0, 0, 0, 0, 0, 0, 50), 0xffffd000),
			('Sport Taxi', 3000, 0, 5, 'Faster, tougher, bigger nitro.', (30, 20, 10, 10, 20, 10, 80), 0xffff8000)]
	rows = []
	for n, (nm, p, m, lv, tx, st, c) in enumerate(cars):
		box('img/grg/item/car%d.png' % n, 100, 100, c, 'CAR%d' % (n + 1))
		# dark inside, so the white part text drawn over the car stays readable
		Pic(200, 250, 0xff303030).frame(c, 8).text('TAXI %d' % (n + 1), c, 4).save('img/grg/taxi_%d' % n)
		rows.append(vs(nm) + vs('car%d' % n) + i32(p) + i32(m) + i8(lv) + i8(0) + vs(tx) + b''.join(i16(v) for v in st))
	dat('package4', rows)
	# store rows: name, icon, velnerel price, gold price (150000 = paid in gold, else 0 with no
	# velnerel price = real money), text, gold given (or -(item+1) for a timed item), velnerel given (or days)
	cash = [('Remove Ads', 0, 0, 'No more ads.', 0, 0), ('Gold Bag', 0, 0, '5000 gold.', 5000, 0),
			('Velnerel Pack', 0, 0, '100 velnerel.', 0, 100), ('Gold for Velnerel', 20, 0, '2000 gold for 20 velnerel.', 2000, 0),
			('Light Traffic', 30, 0, 'Less traffic and police for 7 days.', -1, 7),
			('Free Repair', 0, 150000, 'No hull damage for 3 days.', -2, 3),
			('Free Fuel', 25, 0, 'Fuel stays full for 3 days.', -3, 3),
			('Nitro Keeper', 0, 150000, 'Nitro stays for 3 days.', -4, 3)]
	for n, r in enumerate(cash):
		box('img/grg/item/cash%d.png' % n, 60, 60, 0xff30a0a0, r[0].split()[-1][:5])
	dat('cash', [vs(nm) + vs('cash%d' % n) + i32(m) + i32(p) + vs(tx) + i32(a) + i32(b)
				 for n, (nm, m, p, tx, a, b) in enumerate(cash)])
	for name, c in (('e0', 0xffd04040), ('u0', 0xff40a040), ('d0', 0xff4060d0)):
		box('img/grg/item/%s.png' % name, 100, 100, c, name.upper())
	box('img/grg/item/c0.png', 50, 50, 0xffd0a020)		# drawn unscaled, the others at half size
	for i in range(4):
		# the tune panel, centred at (169,223): six 70x70 slot frames where the slot buttons lie
		bgt = label(282, 232, cols[i], (CATS + ['Extra'])[i])
		for sx, sy in ((36, 35), (142, 35), (247, 35), (36, 159), (142, 159), (247, 159)):
			bgt.rect(sx - 35, sy - 35, 70, 70, 0xff303848).rect(sx - 33, sy - 33, 66, 66, 0xff586070)
		bgt.save('img/grg/bg%d' % i)
		box('img/grg/i%d.png' % i, 60, 60, 0xffe0e0e0, ['FUEL', 'HULL', 'NOS', 'ALL'][i])
		box('img/grg/ub%d.png' % i, 115, 71, 0xffffd040, ['FIX', 'TUNE', 'CAR', 'SHOP'][i])
		for n in range(2):
			box('img/grg/p%d_%d.png' % (i, n), 40, 30, [0xffff4040, 0xff4040ff][n], 'P%d' % i)
	# the stat panel, bars and frames
	e0 = Pic(800, 480).rect(0, 0, 800, 71, 0xff303848).rect(0, 349, 800, 131, 0xc0303848)
	for i, w in enumerate(('FIX', 'TUNE', 'CAR', 'SHOP')):	# the tabs show only their focus image
		e0.text(w, 0xffffffff, 2, 227 + 115 * i, 35)
	e0.text('BACK', 0xffffffff, 2, 735, 38).save('img/grg/e0')
	box('img/grg/e1.png', 173, 119, 0xff506070)
	box('img/grg/e2.png', 173, 119, 0xffd0b040)
	box('img/grg/e4.png', 320, 240, 0xc0202838)
	box('img/grg/e5.png', 30, 30, 0xff40c040, 'OK')
	Pic(70, 70).frame(0xffffd040, 4).save('img/grg/e6')
	box('img/grg/e7.png', 40, 40, 0xff808080, 'X', 0xffffffff)
	box('img/grg/e9.png', 60, 24, 0xff202020)
	for i, c in zip((11, 12, 13), cols):
		box('img/grg/e%d.png' % i, 40, 20, c)
	box('img/grg/e21.png', 173, 61, 0xff506070)
	box('img/grg/e22.png', 173, 61, 0xffd0b040)
	u0 = label(200, 200, 0xc0202838)	# stat panel, drawn right-anchored at (792,100)
	for w, x, y in (('LV', 14, 24), ('SPD', 90, 36), ('ACC', 30, 59), ('BRK', 30, 77), ('GRIP', 30, 95),
					('HULL', 30, 135), ('FUEL', 30, 153), ('NOS', 30, 171)):
		u0.text(w, 0xffc0c0c0, 2, x, y)
	u0.save('img/grg/u0')
	for i, c in enumerate((0xff40c0ff, 0xffffffff, 0xff808080, 0xff40ff40, 0xffff4040)):
		Pic(116, 10, c).save('img/grg/u%d' % (i + 1))	# u1 stat, u2 value, u3 max, u4 gain, u5 loss
	Pic(800, 480, 0xff404858).rect(250, 100, 300, 250, 0xff586070).save('img/grg/bg.jpg')
	for name, c in (('buy', 0xff3070c0), ('buy1', 0xffffd040), ('set', 0xff30a050), ('set1', 0xffffd040)):
		box('img/grg/%s.png' % name, 120, 46, c, name.rstrip('1'), 0xffffffff if c != 0xffffd040 else 0xff000000)


def quests():
	q = [('First Fare', 'Pick up the waving passenger next to your taxi and drive them to the marked place.', 'fare', 0, 1, 0, 100, 0),
		 ('Repair Shop', 'Drive into the blue repair shop to fix your taxi.', 'shop', 5, 0, 0, 50, 0),
		 ('Gas Station', 'Fill up at the yellow gas station.', 'shop', 5, 1, 0, 50, 0),
		 ('Box Run', 'Stop at the flag and drive through all the boxes.', 'flag', 1, 0, 1, 200, 0),
		 ('Route Quest', 'Finish the route quest with a silver medal or better. Opens the Harbor.', 'flag', 1, 1, 2, -1, 0),
		 ('Five Fares', 'Drive five passengers to where they want to go.', 'fare', 0, 5, 0, 300, 0),
		 ('Far Away', 'Take a passenger to another area.', 'fare', 10, 1, 0, 300, 10),
		 ('Speed', 'Reach a speed of 120.', 'speed', 4, 0, 120, 100, 0),
		 ('Drift', 'Score 500 points in one drift.', 'speed', 4, 1, 500, 100, 0),
		 ('Ring Road', 'Beat the time limit on Ring Road in Time Attack.', 'race', 2, 0, 0, 200, 0),
		 ('Tuning', 'Put the Engine Custom set on your taxi in the garage.', 'part', 3, 0, 0, 100, 0),
		 # last row is never cleared: the quest box always has a quest to show
		 ('More to Come', 'Keep driving. New quests are on the way.', 'fare', 0, 99999, 0, 0, 0)]
	dat('quest', [vs(a) + vs(b) + vs(c + '.png') + b''.join(i32(v) for v in r) for a, b, c, *r in q])
	for name, c in (('fare', 0xffffd000), ('shop', 0xff0078e6), ('flag', 0xffe03030), ('speed', 0xff40c040),
					('race', 0xffa040e0), ('part', 0xff808080)):
		box('img/q/%s.png' % name, 100, 100, c, name)


# ------------------------------------------------------------------ pictures by screen

def ui():
	white, blue, yellow, grey, dark = 0xffffffff, 0xff3070c0, 0xffffd040, 0xff808080, 0xc0202838
	# title
	Pic(800, 480, 0xff2050a0).rect(0, 300, 800, 180, 0xff505050).rect(0, 380, 800, 8, 0xffffffff).save('img/title/t0.jpg')
	box('img/title/t1.png', 300, 100, 0xffffd000, 'TAXI', k=10)
	t2 = Pic(800, 106, 0xe0303848)
	for i, w in enumerate(('TUTORIAL', 'TAXI', 'RACE', 'GARAGE')):
		t2.text(w, white, 4, 100 + 200 * i, 85)	# below the lock drawn centred at y 53
	t2.save('img/title/t2')
	t3 = Pic(800, 84, 0xe0303848)
	for i, w in enumerate(('HELP', 'OPTION', 'MAIL')):
		t3.text(w, white, 2, 86 + 93 * i, 42)
	t3.save('img/title/t3')
	box('img/title/t4.png', 250, 44, 0xc0303848)
	box('img/title/t4_2.png', 250, 44, 0xc0303848)
	ball('img/title/t5.png', 36, grey, '?')
	ball('img/title/t6.png', 36, yellow, 'ID')
	for i in range(1, 5):
		Pic(200, 106, 0x60ffff00).save('img/title/u%d' % i)
	Pic(80, 76, 0x60ffff00).save('img/title/bc')	# focus of the title's bottom menu and of BACK
	box('img/title/l1.png', 780, 50, 0xff303848, 'PLAYER ID', white)
	for n, w in (('b1', 'OK'), ('b2', 'CANCEL')):
		box('img/title/%s.png' % n, 130, 46, blue, w, white)
		box('img/title/%sf.png' % n, 130, 46, yellow, w)
	for n, w in (('a', 'ACH'), ('l', 'RANK'), ('c', 'SAVE'), ('g', 'AD')):
		box('img/gpgs_%s.png' % n, 75, 54, 0xff40a040, w, white)
	# popups, quest box, result, tips, logo
	Pic(468, 278, 0xff303848).rect(0, 0, 468, 40, 0xff506890).frame(white).save('img/p0')
	for i, w in enumerate(('YES', 'NO', 'OK')):
		box('img/pb%d.png' % (2 * i), 120, 46, blue, w, white)
		box('img/pb%d.png' % (2 * i + 1), 120, 46, yellow, w)
	box('img/q0.png', 120, 60, 0xc0ff4040, 'CLEAR', white, 3)
	ball('img/q1.png', 24, 0xffffd000, 'G')
	ball('img/q2.png', 24, 0xffb040ff, 'V')
	ball('img/q4.png', 24, 0xff40c0ff, 'KM', k=1)
	ball('img/q5.png', 40, 0xffff4040, '+50', white, 1)
	box('img/i.png', 48, 48, 0xff3070c0, 'I', white, 4)
	box('img/allgr.png', 200, 200, 0xff40a040, 'ALL', white, 8)
	box('img/info0.png', 100, 100, 0xffe03030, 'BOX', white, 4)
	box('img/info1.png', 100, 100, 0xffe03030, 'ROUTE', white, 3)
	# medals: md0-2 bronze/silver/gold, md3 the quest flag plate, md4 spare
	metals = (0xffc07030, 0xffc0c0c0, 0xffffd000)
	for i, c in enumerate(metals):
		ball('img/md%d.png' % i, 40, c, str(i + 1))
		ball('img/ta/%d.png' % i, 100, c, str(i + 1), k=8)
		ball('img/race/t%d.png' % i, 100, c)	# the list draws the medal count over it
	box('img/md3.png', 24, 16, white)
	ball('img/md4.png', 40, grey)
	# play screen HUD
	for i, w in enumerate(('TIME', 'BEST', 'GHOST')):
		box('img/sc%d.png' % i, 150, 40, dark, w, white)
	box('img/fail.png', 200, 80, 0xffe03030, 'FAIL', white, 6)
	Pic(30, 14).oval(0x80000000).save('img/shadow')
	for i, (c, w) in enumerate(((0xffffd000, 'G'), (0xffb040ff, 'V'), (0xffe03030, 'F'), (0xff40c0ff, 'N'), (grey, '?'))):
		ball('img/item%d.png' % i, 30, c, w)
	Pic(8, 8, 0xffffff00).frame(0xff000000, 1).save('img/map1')
	Pic(8, 8, 0xffff00ff).frame(0xff000000, 1).save('img/map2')
	ui_b = [('DIAL', 200, 200), ('BRAKE', 100, 80), ('GO', 90, 120), ('BOOST', 73, 66), ('< >', 214, 100), ('', 200, 200),
			('BRAKE', 100, 80), ('GO', 90, 120), ('', 64, 64), ('', 214, 100), ('LOCK', 73, 66), ('HORN', 64, 66)]
	for i, (w, x, y) in enumerate(ui_b):
		if i in (5, 9):
			Pic(x, y, 0x6040ff40).save('img/ui/b%d' % i)		# highlights
		else:
			box('img/ui/b%d.png' % i, x, y, yellow if i in (6, 7) else 0xc0404858, w, white if i not in (6, 7) else 0xff000000)
	ui_m = [('SPEED', 160, 110), ('', 6, 60), ('HULL', 59, 100), ('FUEL', 59, 100), ('NOS', 60, 110), ('', 100, 106),
			('', 32, 32), ('II', 73, 66), ('MAP', 73, 66), ('', 200, 33), ('', 187, 27), ('LV', 30, 20),
			('NO FUEL', 200, 40), ('NO FUEL', 200, 40), ('BROKEN', 200, 40), ('BROKEN', 200, 40), ('QUEST', 73, 66),
			('/', 12, 20), ('!', 32, 32), ('', 10, 10), ('LOW', 30, 12), ('RANK', 73, 66), ('<', 73, 66), ('>', 73, 66),
			('', 32, 32), ('MINI', 73, 66), ('GAUGE', 73, 66)]
	fills = {1: 0xffff2020, 2: 0xff40ff40, 3: 0xffffa000, 5: 0xff40c0ff, 10: white, 13: 0xffff4040, 15: 0xffff4040,
			 18: 0xffe03030, 19: 0xff80d0ff, 20: 0xffff2020}
	for i, (w, x, y) in enumerate(ui_m):
		box('img/ui/m%d.png' % i, x, y, fills.get(i, 0xc0404858), w, 0xff000000 if i in fills else white, 1 if y < 25 else 2)
	for i, w in enumerate(('SPEED', 'DRIFT', 'TIME', 'COMBO')):
		box('img/ui/bi%d.png' % i, 100, 30, yellow, w)
	ball('img/ui/call0.png', 30, white, '!')
	ball('img/ui/call1.png', 30, 0xffff80c0, '!')
	for n, c, w in (('sync', 0xff40c0ff, 'S'), ('disconnect', 0xffe03030, 'X'), ('repair', 0xffffa000, 'R')):
		ball('img/ui/%s.png' % n, 32, c, w)
	# world map: wm0 (made with the town) is 2 px a tile
	box('img/wm1.png', 20, 20, 0xffffff00, 'T', k=2)
	box('img/wm2.png', 20, 30, 0xffff00ff, 'D')
	box('img/wm3.png', 64, 64, dark, 'X', white, 4)
	box('img/wm4.png', 16, 16, 0xff40c0ff, 'P', k=2)
	box('img/wm5.png', 16, 16, 0xff40ff40, 'P', k=2)
	box('img/wm6.png', 20, 20, 0xffe03030, 'B')
	box('img/wm7.png', 20, 20, 0xffe03030, 'R')
	# time attack and tutorial menus
	e0 = label(800, 80, 0xff303848).text('BACK', white, 2, 735, 38)
	for i, w in enumerate(('TIME ATTACK', 'DRIFT')):
		e0.text(w, white, 2, 286 + 228 * i, 37)
	e0.save('img/ta/e0')
	t0 = label(800, 80, 0xff303848).text('BACK', white, 2, 735, 38)
	for i, w in enumerate(('BASICS', 'RACING', 'SKILLS')):
		t0.text(w, white, 2, 248 + 152 * i, 38)
	t0.save('img/ta/t0')
	box('img/ta/e1.png', 280, 230, dark)
	box('img/ta/e2.png', 40, 40, dark)
	box('img/ta/e3.png', 200, 150, dark)
	for i, w in enumerate(('TIME ATTACK', 'DRIFT')):
		box('img/ta/ta%d.png' % i, 228, 75, yellow, w)
	for i, w in enumerate(('BASICS', 'RACING', 'SKILLS')):
		box('img/ta/tb%d.png' % i, 152, 76, yellow, w)
	box('img/ta/btn.png', 130, 50, blue)
	box('img/ta/btn1.png', 130, 50, 0xffc87000)	# the code writes white text on btn and btn1
	box('img/ta/start1.png', 130, 50, yellow, 'START')
	box('img/ta/start.png', 130, 50, blue, 'START', white)
	box('img/ta/ghost.png', 80, 32, blue, 'GHOST', white)
	box('img/ta/ghostf.png', 80, 32, yellow, 'GHOST')
	# options and pause menu
	box('img/opt/bg.png', 360, 378, 0xf0303848, '', white, 2, white)
	box('img/opt/off.png', 60, 36, grey, 'OFF', white)
	box('img/opt/on.png', 60, 36, 0xff40c040, 'ON', white)
	box('img/opt/2_1.png', 60, 36, grey, 'BUTTON', white)
	box('img/opt/3_1.png', 60, 36, 0xff40c040, 'DIAL', white)
	box('img/opt/sign_box.png', 32, 32, white)
	box('img/opt/signed.png', 32, 32, white, 'X')
	box('img/ps/bg.png', 340, 380, 0xf0303848, '', white, 2, white)
	for i in range(6):
		box('img/ps/%d.png' % i, 240, 50, grey if i == 5 else blue)
		box('img/ps/%df.png' % i, 240, 50, grey if i == 5 else 0xffc87000)	# white text over it


def sprites():
	for name, ln, wd, c in (('bus0', 90, 32, 0xffff8000), ('bus1', 90, 32, 0xff20a020), ('car0', 48, 26, 0xffe02020),
							('car1', 48, 26, 0xff2040e0), ('gt0', 46, 26, 0xff9030c0), ('gt1', 46, 26, 0xffff60c0),
							('truck0', 80, 30, 0xff906030), ('suv0', 52, 28, 0xff20a0a0), ('suv1', 52, 28, 0xff808020),
							('police', 48, 26, 0xfff0f0f0), ('truck1', 80, 30, 0xff909090), ('taxi_0', 48, 26, 0xffffd000),
							('taxi_1', 48, 26, 0xffff8000), ('taxi_3', 48, 26, 0xffe0b000), ('taxi_6', 48, 26, 0xffc0e000),
							('taxi_11', 48, 26, 0xffffb040)):
		car(name, ln, wd, c)
	for i, c in enumerate((0xff2060c0, 0xffc04080, 0xff408040)):
		person('p%d' % i, c)
	flag = [Pic(20, 40).rect(0, 0, 3, 40, 0xff202020).rect(3, 0, 17, 12, c) for c in (0xffe03030, 0xff3030e0)]
	for i, p in enumerate(flag):
		mmr('flag%d' % i, [p], [(100, [[(1, -2, -40)]])])
	mark = Pic(30, 40).poly([(0, 0), (30, 0), (15, 40)], 0xffff00ff)
	mmr('mark', [mark], [(300, [[(1, -15, -40)], [(1, -15, -46)]])])
	bx = [label(30, 30, 0xffc08040, 'B'), Pic(40, 40).oval(0xffffff80), label(24, 24, 0xffc08040)]
	mmr('box', bx, [(200, [[centred(1, bx[0])], [centred(1, bx[0], -4)]]), (80, [[centred(2, bx[1])], [centred(2, bx[1], -10)]])])
	one('clear', label(160, 50, 0xffffd000, 'CLEAR', k=5), 7, 80)
	one('newr', label(200, 50, 0xffff4040, 'NEW RECORD', 0xffffffff, 3), 7, 80)
	sig = [label(100, 100, 0xffffd000, w, k=10) for w in '321'] + [label(100, 100, 0xff40c040, 'GO', k=8)]
	mmr('sig', sig, [(1000, [[centred(i + 1, p)] for i, p in enumerate(sig)])])
	one('eff', label(120, 30, 0xffffd000, 'LEVEL UP'), 5, 100, 2)
	burst = Pic(30, 30).poly([(15, 0), (19, 11), (30, 15), (19, 19), (15, 30), (11, 19), (0, 15), (11, 11)], 0xffffe040)
	for i in (0, 1, 2, 3, 4):
		one('hit/h%d' % i, burst, 2, 60, 2)
	mmr('hit/h6', [burst], [(60, [[centred(1, burst)], [centred(1, burst, -6)]])] * 2)
	one('land', Pic(40, 16).oval(0x80c0c0c0), 2, 80)


def tiles():
	for i, c in BG_COLOR.items():
		if i:
			Pic(50, 50, c).save('map/bg/%03d.png' % (i - 1))
	Pic(50, 50, BG_COLOR[0]).save('map/bg/099.png')		# any other bg byte
	Pic(40, 40).poly([(20, 0), (40, 40), (20, 30), (0, 40)], 0xffff4040).save('map/bf/121.png')	# destination arrow
	for i, c in ((131, 0xffff2020), (132, 0xffffffff)):	# closed road (object 132 + idx)
		Pic(50, 50).rect(0, 20, 50, 20, c).frame(0xff000000, 2).rect(0, 26, 50, 4, 0xff000000).save('map/obj/%d' % i)


if __name__ == '__main__':
	tiles()
	town_files()
	tracks()
	garage()
	quests()
	ui()
	sprites()

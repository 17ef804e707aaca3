// Stand-in for the cpppt radio server (the real one can't be had): socket.io + HTTP on one port, doing the real work from the app's calls.
const http = require('http'), { randomUUID } = require('crypto'), { Server } = require('socket.io');
const PORT = process.env.PORT || 3901, LIMIT = +process.env.TALK_LIMIT_MS || 60000;
const channels = Array.from({ length: 10 }, (_, i) => {
  const n = 'CH ' + String(i + 1).padStart(2, '0');
  return { id: 'ch-' + n.slice(3), name: n, defaultName: n };
});
const rooms = new Map(), diags = new Map(), notes = new Map(), iso = () => new Date().toISOString();
let releases = [], config = { version: 1, minAndroidVersionCode: 1, message: '', updatedAt: iso(), audio: {} };

const send = (res, code, o) => { res.writeHead(code, { 'content-type': 'application/json' }); res.end(JSON.stringify(o)); };
const srv = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://x'), p = url.pathname, m = req.method, d = p.match(/^\/api\/diagnostics\/([^/]+)$/);
  let raw = '';
  req.setEncoding('utf8').on('data', c => raw += c).on('end', () => {
    let b;
    try { b = raw ? JSON.parse(raw) : {}; } catch { return send(res, 400, { error: 'invalid JSON' }); }
    const route = m + ' ' + p;
    if (route == 'GET /api/config') return send(res, 200, config);
    if (route == 'PUT /api/config') return send(res, 200, config = { version: 0, minAndroidVersionCode: 1, message: '', audio: {}, ...b, version: config.version + 1, updatedAt: iso() });
    if (route == 'GET /api/update') {
      const n = +url.searchParams.get('versionCode') || 0;
      return send(res, 200, { update: releases.filter(r => r.versionCode > n).sort((x, y) => y.versionCode - x.versionCode)[0] || null });
    }
    if (route == 'POST /api/releases') {
      const r = { versionName: '', title: '', notes: [], apkUrl: '', size: 0, forceUpdate: false, ...b, versionCode: +b.versionCode };
      releases = releases.filter(x => x.versionCode != r.versionCode).concat(r);
      return send(res, 200, r);
    }
    if (route == 'POST /api/diagnostics') { const id = randomUUID(); diags.set(id, b); return send(res, 200, { id }); }
    if (m == 'GET' && d && diags.has(d[1])) return send(res, 200, diags.get(d[1]));
    if (route == 'GET /api/status') return send(res, 200, { ok: true, users: io.of('/').sockets.size, rooms: [...rooms.values()].filter(r => r.users.size).length, serverTime: Date.now() });
    send(res, 404, { error: 'not found' });
  });
});
const io = new Server(srv);

const talkState = r => ({ active: !!r.talk, speakerId: r.talk?.id ?? null, speakerName: r.talk?.name ?? null, expiresAt: r.talk?.expiresAt ?? null });
const users = r => [...r.users.values()].map(u => ({ ...u, speaking: r.talk?.id == u.id }));
const toRoom = (r, ev, o) => io.to(r.key).emit(ev, o);
const update = r => toRoom(r, 'room:update', { talkState: talkState(r), users: users(r) });
const free = r => { clearTimeout(r.talk.timer); r.talk = null; toRoom(r, 'talk:state', talkState(r)); };

io.on('connection', s => {
  const who = u => ({ id: u.id, name: u.name });
  let r = null;
  const on = (ev, fn) => s.on(ev, (...a) => {
    const ack = typeof a[a.length - 1] == 'function' ? a.pop() : () => {};
    const u = r?.users.get(s.id), d = a[0] && typeof a[0] == 'object' ? a[0] : {};
    if (!u && ev != 'join' && ev != 'ping') return ack({ ok: false, error: 'not in a room' });
    try { fn(d, a[1], ack, u, Date.now()); } catch (e) { console.error(ev, e); }
  });
  const leave = () => {
    if (!r) return;
    const o = r;
    r = null;
    s.leave(o.key);
    o.users.delete(s.id);
    if (o.talk?.id == s.id) free(o);
    update(o);
    if (!o.users.size && !o.sos.size) rooms.delete(o.key);
  };
  s.emit('channels', channels);

  on('join', (d, _, ack, u, now) => {
    const ch = channels.find(c => c.id == d.channelId);
    if (!ch) return ack({ error: 'unknown channel' });
    leave();
    const toneCode = String(d.toneCode ?? ''), accessCode = String(d.accessCode ?? ''), name = String(d.name || 'user');
    const key = [ch.id, toneCode, accessCode].join('|');
    if (!rooms.has(key)) rooms.set(key, { key, users: new Map(), talk: null, seq: 0, sos: new Map() });
    r = rooms.get(key);
    r.users.set(s.id, { id: s.id, name, channelId: ch.id, toneCode, joinedAt: now, updatedAt: now });
    s.join(key);
    ack({ channel: ch, self: { id: s.id, name }, toneCode, accessCode, talkState: talkState(r), users: users(r) });
    update(r);
    for (const a of r.sos.values()) s.emit('sos:alert', a);
  });

  on('talk:request', (d, _, ack, u, now) => {
    if (r.talk && r.talk.id != s.id) return ack({ ok: false, holder: who(r.talk) });
    clearTimeout(r.talk?.timer);
    const o = r;
    o.talk = { id: s.id, name: u.name, expiresAt: now + LIMIT, timer: setTimeout(() => { s.emit('talk:timeout', {}); free(o); }, LIMIT) };
    ack({ ok: true, talkState: talkState(o) });
    toRoom(o, 'talk:state', talkState(o));
  });
  on('talk:release', () => r.talk?.id == s.id && free(r));

  on('audio', (m, bytes, _, u) => r.talk?.id == s.id &&
    s.to(r.key).emit('audio', { serverSeq: ++r.seq, seq: m.seq, userId: u.id, userName: u.name, sampleRate: m.sampleRate }, bytes));

  on('ping', (d, _, ack, u, now) => ack({ sentAt: d.sentAt, serverTime: now }));

  on('presence', (d, _, ack, u, now) => {
    for (const k of ['battery', 'network', 'location']) if (d[k] != null) u[k] = d[k];
    u.updatedAt = now;
    if (d.location != null) u.locationUpdatedAt = now;
    update(r);
  });

  on('voice-note:packet', (m, bytes, ack, u, now) => {
    const id = String(m.noteId), got = notes.get(id) || new Map();
    notes.set(id, got.set(+m.index || 0, bytes ?? Buffer.alloc(0)));
    ack({ ok: true, noteId: m.noteId, index: m.index });
    if (got.size < (+m.total || 1)) return;
    notes.delete(id);
    s.to(r.key).emit('voice-note', { noteId: m.noteId, user: who(u), sampleRate: m.sampleRate, createdAt: m.createdAt ?? now,
      chunks: [...got].sort((x, y) => x[0] - y[0]).map(e => e[1]) });
  });

  on('sos', (d, _, ack, u, now) => {
    const id = d.id != null ? String(d.id) : randomUUID(), loc = d.location ?? null;
    r.sos.set(id, { id, user: who(u), message: d.message ?? '', location: loc, createdAt: now, updatedAt: now, acks: [], track: loc ? [loc] : [], cleared: false });
    ack({ ok: true, id });
    toRoom(r, 'sos:alert', r.sos.get(id));
  });
  const sos = (ev, fn) => on(ev, (d, _, ack, u, now) => { const a = r.sos.get(String(d.id)); a && fn(a, d, u, now); });
  sos('sos:ack', (a, d, u, now) => {
    const k = { id: a.id, responderId: u.id, responderName: u.name, status: d.status ?? null, location: d.location ?? null, createdAt: now };
    a.acks = a.acks.filter(x => x.responderId != u.id).concat(k);
    a.updatedAt = now;
    toRoom(r, 'sos:ack', k);
  });
  sos('sos:track', (a, d, u, now) => {
    if (d.location == null) return;
    Object.assign(a, { location: d.location, track: a.track.concat(d.location).slice(-120), updatedAt: now });
    toRoom(r, 'sos:track', { id: a.id, location: a.location, track: a.track, updatedAt: now });
  });
  sos('sos:clear', (a, d, u) => {
    r.sos.delete(a.id);
    toRoom(r, 'sos:cleared', { id: a.id, cancel: !!d.cancel, clearedBy: who(u) });
  });

  s.on('disconnect', leave);
});

process.stdin.on('end', () => process.exit(0)).on('close', () => process.exit(0)).resume();
srv.listen(PORT, () => console.log('listening on ' + srv.address().port));

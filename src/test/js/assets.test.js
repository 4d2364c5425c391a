// The page side of the bridge assets, run as the plugins call them, with the channels faked.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const ORIGIN = 'https://app.example';

// Runs asset(config) in a page of origin whose channel answers each message with answer(request).
function page(asset, config, channel, answer = () => undefined, origin = ORIGIN) {
  const sent = [];
  const window = { location: { origin, assign: url => (window.assigned = url) }, Blob, btoa, document: { readyState: 'complete' } };
  window.window = window;
  window.fetch = async (url, init) => (sent.push([url, init.method, JSON.parse(init.body)]), { ok: true });
  window[channel] = {
    postMessage(data) {
      const request = JSON.parse(data), reply = answer(request);
      sent.push(request);
      if (reply) setImmediate(() => window[channel].onmessage({ data: JSON.stringify({ id: request.id, ...reply }) }));
    },
  };
  vm.runInNewContext(`${fs.readFileSync(`${__dirname}/../../main/assets/${asset}`, 'utf8')}(${JSON.stringify(config)});`, window);
  return { window, sent };
}

test('auth bridge asks the plugin and resolves or rejects with its replies', async () => {
  const config = { origin: ORIGIN, client: 'app:track', scheme: 'de.lanrito.huelle', suite: true };
  const { window, sent } = page('native-auth/bridge.js', config, 'euNativeAuth',
    request => (request.action === 'begin' ? { value: { state: 's', challenge: 'c' } } : { error: 'Anmeldung nicht verfügbar' }));
  const auth = window.lanriToAuth;
  assert.deepStrictEqual([auth.client, auth.returnUrl, auth.suite], ['app:track', 'de.lanrito.huelle://auth', true]);
  assert.deepEqual(await auth.begin(), { state: 's', challenge: 'c' });
  await assert.rejects(auth.signIn('/app/track/'), /Anmeldung nicht verfügbar/);
  assert.deepStrictEqual(sent, [{ id: '1', action: 'begin' }, { id: '2', action: 'suite', weiter: '/app/track/' }]);
  assert.strictEqual(page('native-auth/bridge.js', config, 'euNativeAuth', undefined, 'https://other.example').window.lanriToAuth, undefined);
});

test('redeem posts the code with its verifier to the endpoint and then opens start', async () => {
  const payload = { origin: ORIGIN, client: 'app:track', code: 'c', state: 's', verifier: 'v', endpoint: `${ORIGIN}/app/einloesen`, start: '/app/track/' };
  const { window, sent } = page('native-auth/redeem.js', payload, 'euNativeAuth');
  await new Promise(setImmediate);
  assert.deepStrictEqual(sent, [[payload.endpoint, 'POST', { client: 'app:track', code: 'c', state: 's', verifier: 'v' }]]);
  assert.strictEqual(window.assigned, '/app/track/');
});

test('chrome bridge sends the bar colour and icon choice', () => {
  const { window, sent } = page('native-chrome/bridge.js', { origin: ORIGIN, directUpdates: true }, 'euNativeChrome');
  window.lanriToChrome.bars('#1a2B3c', true);
  assert.deepStrictEqual(sent, [{ color: '#1a2B3c', light: true }]);
});

test('files bridge exports a blob in chunks of at most 262144 base64 characters', async () => {
  const bytes = Buffer.from(Array.from({ length: 400000 }, (_, i) => (i * 7) % 256));
  const { window, sent } = page('native-files/bridge.js', { origin: ORIGIN }, 'euNativeFiles', request => ({ value: request.action === 'begin' ? 't' : true }));
  assert.strictEqual(await window.lanriToFiles.save(new Blob([bytes], { type: 'text/csv' }), 'x.csv'), true);
  const chunks = sent.filter(request => request.action === 'chunk');
  assert.deepStrictEqual(sent[0], { id: '1', action: 'begin', name: 'x.csv', size: 400000, type: 'text/csv' });
  assert.ok(chunks.length > 1 && chunks.every(chunk => chunk.token === 't' && chunk.data.length <= 262144));
  assert.ok(Buffer.concat(chunks.map(chunk => Buffer.from(chunk.data, 'base64'))).equals(bytes));
  assert.deepStrictEqual(sent.at(-1), { id: String(sent.length), action: 'finish', token: 't' });
});

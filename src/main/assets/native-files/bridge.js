// Called with {origin}: gives the app page lanriToFiles.save(blob, name), which hands the file to
// NativeFilesPlugin in base64 chunks over euNativeFiles and opens the share chooser.
(config => {
  if (location.origin !== config.origin || !window.euNativeFiles) return;
  // 196,608 bytes are 262,144 base64 characters, the most a chunk may hold.
  const CHUNK = 196608;
  let next = 0;
  const waiting = {};
  euNativeFiles.onmessage = event => {
    const reply = JSON.parse(event.data), done = waiting[reply.id];
    if (!done) return;
    delete waiting[reply.id];
    'error' in reply ? done.reject(new Error(reply.error)) : done.resolve(reply.value);
  };
  const ask = request => new Promise((resolve, reject) => {
    const id = String(++next);
    waiting[id] = { resolve, reject };
    euNativeFiles.postMessage(JSON.stringify({ id, ...request }));
  });
  window.lanriToFiles = {
    async save(blob, name) {
      const token = await ask({ action: 'begin', name, size: blob.size, type: blob.type });
      for (let at = 0; at < blob.size; at += CHUNK) {
        const bytes = new Uint8Array(await blob.slice(at, at + CHUNK).arrayBuffer());
        let text = '';
        for (const byte of bytes) text += String.fromCharCode(byte);
        await ask({ action: 'chunk', token, data: btoa(text) });
      }
      return ask({ action: 'finish', token });
    },
  };
})

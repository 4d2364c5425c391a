// Called with {origin, client, scheme, suite}: gives the app page window.lanriToAuth, whose calls
// go to NativeAuthPlugin over euNativeAuth and resolve with its replies.
(config => {
  if (location.origin !== config.origin || !window.euNativeAuth) return;
  let next = 0;
  const waiting = {};
  euNativeAuth.onmessage = event => {
    const reply = JSON.parse(event.data), done = waiting[reply.id];
    if (!done) return;
    delete waiting[reply.id];
    'error' in reply ? done.reject(new Error(reply.error)) : done.resolve(reply.value);
  };
  const ask = request => new Promise((resolve, reject) => {
    const id = String(++next);
    waiting[id] = { resolve, reject };
    euNativeAuth.postMessage(JSON.stringify({ id, ...request }));
  });
  window.lanriToAuth = {
    client: config.client,
    returnUrl: config.scheme + '://auth',
    suite: config.suite,
    // {state, challenge} for a sign-in that returns to returnUrl.
    begin: () => ask({ action: 'begin' }),
    flush: () => ask({ action: 'flush' }),
    // Opens the suite sign-in in the browser; weiter is where the app goes on afterwards.
    signIn: weiter => ask({ action: 'suite', weiter }),
  };
})

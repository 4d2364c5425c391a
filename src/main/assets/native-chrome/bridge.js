// Called with {origin, directUpdates}: gives the app page lanriToChrome.bars(color, light), which
// colours the status and navigation bars; the page may add lanriToChrome.back() for the back key.
(config => {
  if (location.origin !== config.origin || !window.euNativeChrome) return;
  window.lanriToChrome = {
    bars(color, light) {
      const send = () => euNativeChrome.postMessage(JSON.stringify({ color, light }));
      // Without direct updates the bars change once the page has loaded.
      if (config.directUpdates || document.readyState === 'complete') send();
      else addEventListener('load', send, { once: true });
    },
  };
})

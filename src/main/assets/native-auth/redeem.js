// Called with {origin, client, code, state, verifier, endpoint, start}: redeems the code of a
// return link at endpoint and then opens start.
(payload => {
  if (location.origin !== payload.origin) return;
  const { client, code, state, verifier } = payload;
  fetch(payload.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ client, code, state, verifier }),
  }).then(response => { if (response.ok) location.assign(payload.start); });
})

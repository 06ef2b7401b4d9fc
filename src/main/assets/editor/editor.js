// The binder workspace: binders, wishlists, deals, and the signed-in collection and cart. It runs in
// BinderEditorActivity's WebView and talks only to its AndroidBinder bridge: every change goes out
// through AndroidBinder.save and the account's whole library comes back in receiveLibrary, so the
// screens are always drawn from what the server last said. Deals are kept on this phone only.

var query = new URLSearchParams(location.search);
// The screen shown: one the activity puts in the URL, else the binders. (The name "screen" is
// window.screen's.)
var current = ({collection: 1, cart: 1, deals: 1, wishlists: 1})[query.get('screen')] ? query.get('screen') : 'binders';
var TITLES = {binders: 'Binders', wishlists: 'Wishlists', deals: 'Deals', collection: 'Collection', cart: 'Cart'};
var cards = {};        // printing id -> catalogue card (receiveCatalogue)
var setIds = {};       // set name -> set id, from the catalogue's eras
var library = null;    // the account's library; null until it loads, and while signed out
var problem = '';      // why there is no library: the bridge's failure (signed out, offline)
var notice = '';       // one message above the screen: a refused change, a copied list
var saving = 0;        // changes sent whose reply has not come back yet
var prices = {};       // printing id -> latest Cardmarket price in cents (receiveCollectionPrices)
var pricesFailure = '';
var opened = null;     // what is open on top of the screen, {kind, id}; editorBack closes it
var finding = '';      // the card search text, kept while the screen is redrawn
var confirming = '';   // the item whose delete waits for a second tap
var artReplies = {};   // artwork request id -> what to do with the reply
var deal = JSON.parse(localStorage.getItem('deal') || 'null') || {want: {}, offer: {}};

// ---- Bridge replies -----------------------------------------------------------------------------

function receiveCatalogue(data) {
  data.cards.forEach(function (card) { cards[card.id] = card; });
  data.eras.forEach(function (era) {
    era.sets.forEach(function (set) { setIds[set.name] = set.id; });
  });
  // A printing handed over by the card view ("+ Add to deal") joins the want side once; opening
  // the same link again (the activity recreated) does not add it twice.
  var printing = query.get('printing');
  if (printing && cards[printing] && current === 'deals' && !deal.want[printing] && !deal.offer[printing]) {
    changeDeal('want', printing, 1);
  }
  // From the set view's "-": the copies of that printing and where they are kept.
  if (printing && current === 'collection') opened = {kind: 'copies', id: printing};
  render();
}

function receiveCollectionPrices(json, failure) {
  pricesFailure = failure || '';
  Object.keys(json || {}).forEach(function (id) { prices[id] = json[id].amount; });
  render();
}

// A refused change keeps its message on screen while the library is fetched again (it may have
// moved on, as with a stale inventory revision); any other failure (signed out, no connection)
// replaces the library with the reason.
function receiveLibrary(data, failure) {
  var change = saving > 0;
  if (change) saving--;
  if (data) {
    library = data;
    if (change) notice = '';
  } else if (change && library) {
    notice = failure;
    refreshLibrary();
  } else {
    library = null;
    problem = failure || 'Your library could not load.';
  }
  render();
}

function receiveNativeArt(requestId, json, failure) {
  var then = artReplies[requestId];
  delete artReplies[requestId];
  if (failure) {
    notice = failure;
    render();
  } else if (then) {
    then(json);
  } else {
    refreshLibrary();
  }
}

// Printings the scanner matched are the finishes of one card, and one copy of one joins the side:
// where the page knows several, it asks which, as the card view does. Unknown ids are left out.
function receiveDealScan(ids, side) {
  var known = ids.filter(function (id) { return cards[id]; });
  current = 'deals';
  if (known.length > 1) opened = {kind: 'finish', id: side, ids: known};
  if (known.length === 1) changeDeal(side, known[0], 1);
  else render();
}

function refreshLibrary() {
  AndroidBinder.library();
}

function editorBack() {
  if (opened) {
    opened = null;
    finding = '';
    confirming = '';
    render();
  } else {
    AndroidBinder.close();
  }
}

function leaveWorkspace(target) {
  AndroidBinder.navigate(target);
}

// ---- Helpers ------------------------------------------------------------------------------------

// Functions become handlers, "value" the input's value, and everything else an attribute; null
// children are skipped so optional parts can be written inline.
function el(tag, props, children) {
  var node = document.createElement(tag);
  Object.keys(props || {}).forEach(function (key) {
    if (typeof props[key] === 'function') node[key] = props[key];
    else if (key === 'value') node.value = props[key];
    else node.setAttribute(key, props[key]);
  });
  (children || []).forEach(function (child) {
    if (child != null) node.appendChild(typeof child === 'object' ? child : document.createTextNode(String(child)));
  });
  return node;
}

function button(label, action, kind) {
  return el('button', {type: 'button', 'class': kind || '', onclick: action}, [label]);
}

// A delete takes two taps: the first asks, the second does it.
function confirmButton(label, key, action) {
  if (confirming === key) return button('Tap again to ' + label.toLowerCase(), function () { confirming = ''; action(); });
  return button(label, function () { confirming = key; render(); });
}

// An input with a button that acts on its trimmed text; empty text does nothing.
function form(placeholder, value, label, action) {
  var input = el('input', {placeholder: placeholder, value: value || ''});
  return el('div', {'class': 'item'}, [input, button(label, function () {
    if (input.value.trim()) action(input.value.trim());
  }, 'main')]);
}

function section(title, children) {
  return el('section', {}, [el('h1', {}, [title])].concat(children));
}

function list(items, empty, row) {
  return items.length ? el('div', {}, items.map(row)) : el('p', {'class': 'muted'}, [empty]);
}

function save(change) {
  saving++;
  AndroidBinder.save(JSON.stringify(change));
}

function openItem(kind, id) {
  opened = {kind: kind, id: id};
  finding = '';
  confirming = '';
  render();
}

function byId(items, id) {
  return items.filter(function (item) { return item.id === id; })[0];
}

function sum(quantities) {
  return Object.keys(quantities).reduce(function (total, id) { return total + quantities[id]; }, 0);
}

// "1 card", "2 cards".
function count(number, word) {
  return number + ' ' + word + (number === 1 ? '' : 's');
}

function money(cents) {
  return (cents < 0 ? '-€' : '€') + (Math.abs(cents) / 100).toFixed(2);
}

// The server's latest price, else the newest EU point the catalogue carries, else nothing.
function price(id) {
  if (prices[id] != null) return prices[id];
  var eu = cards[id] && cards[id].history && cards[id].history.EU;
  return eu && eu.length ? eu[eu.length - 1].amount_minor : null;
}

function value(quantities) {
  return Object.keys(quantities).reduce(function (total, id) { return total + (price(id) || 0) * quantities[id]; }, 0);
}

// A lowercase 8-4-4-4-12 id, the form the bridge wants for artwork request ids.
function requestId() {
  return 'xxxxxxxx-xxxx-4xxx-8xxx-xxxxxxxxxxxx'.replace(/x/g, function () {
    return Math.floor(Math.random() * 16).toString(16);
  });
}

// One printing: its image, its name (opens the card view), its set (opens the set view) and the
// controls the screen adds.
function cardRow(id, controls) {
  var card = cards[id] || {name: 'Unknown card', set_name: '', number: id, finish: ''};
  var set = setIds[card.set_name] ? button(card.set_name, function () { AndroidBinder.openSet(setIds[card.set_name], card.set_name); }, 'link') : card.set_name;
  var cost = price(id);
  return el('div', {'class': 'row'}, [
    cards[id] ? el('img', {src: card.image_url, alt: ''}) : null,
    el('div', {'class': 'about'}, [
      button(card.name, function () { AndroidBinder.openCard(id, card.name); }, 'link'),
      el('small', {}, [set, ' · ' + card.number + ' · ' + card.finish + (cost != null ? ' · ' + money(cost) : '')])
    ])
  ].concat(controls || []));
}

// Finds catalogue cards by name, number, set or finish; the results redraw as the text changes
// without redrawing the screen, so the search box keeps its focus.
function finder(label, add) {
  var results = el('div');
  var input = el('input', {type: 'search', placeholder: 'Find a card by name or number', value: finding});
  function show() {
    finding = input.value;
    var text = finding.trim().toLowerCase();
    results.innerHTML = '';
    if (!text) return;
    var found = Object.keys(cards).filter(function (id) {
      var card = cards[id];
      return (card.search_text + ' ' + card.name + ' ' + card.number).toLowerCase().indexOf(text) >= 0;
    }).slice(0, 12);
    if (!found.length) results.appendChild(el('p', {'class': 'muted'}, ['No matching cards.']));
    found.forEach(function (id) {
      results.appendChild(cardRow(id, [button(label, function () { add(id); })]));
    });
  }
  input.oninput = show;
  show();
  return el('div', {}, [input, results]);
}

// ---- Screens ------------------------------------------------------------------------------------

function render() {
  var app = document.getElementById('app');
  app.innerHTML = '';
  document.title = TITLES[current];
  app.appendChild(el('nav', {}, Object.keys(TITLES).map(function (key) {
    var label = TITLES[key] + (key === 'cart' && library && sum(library.cart) ? ' (' + sum(library.cart) + ')' : '');
    return button(label, function () {
      current = key;
      opened = null;
      notice = '';
      render();
    }, key === current ? 'on' : '');
  })));
  if (library && library.conflicts && library.conflicts.length) app.appendChild(conflicts());
  if (notice) app.appendChild(el('p', {'class': 'notice'}, [notice]));
  // Deals need no account; every other screen is the account's library.
  if (current !== 'deals' && !library) return app.appendChild(signedOut());
  app.appendChild(({binders: binders, wishlists: wishlists, deals: deals, collection: collection, cart: cart})[current]());
}

function signedOut() {
  if (!problem) return section(TITLES[current], [el('p', {'class': 'muted'}, ['Loading your library…'])]);
  return section(TITLES[current], [
    el('p', {}, [problem]),
    button('Sign in', function () { AndroidBinder.account(); }, 'main'),
    button('Try again', refreshLibrary)
  ]);
}

// Changes synced from a phone that the server could not apply as sent.
function conflicts() {
  return el('div', {'class': 'notice'}, [el('b', {}, ['Some changes could not be applied'])]
    .concat(library.conflicts.map(function (conflict) { return el('p', {}, [conflict.message]); }))
    .concat([button('Dismiss', function () { save({action: 'ack_sync_conflicts'}); })]));
}

function cover(binder) {
  return binder.cover ? el('img', {'class': 'cover', src: '/api/binder-art/' + binder.cover, alt: 'Cover of ' + binder.name}) : null;
}

function binders() {
  var binder = opened && opened.kind === 'binder' && byId(library.binders, opened.id);
  if (binder) return binderPage(binder);
  return section('Binders', [
    list(library.binders, 'No binders yet.', function (binder) {
      return el('div', {'class': 'item'}, [cover(binder), el('b', {}, [binder.name]),
        el('span', {'class': 'muted'}, [count(sum(binder.cards), 'card')]),
        button('Open', function () { openItem('binder', binder.id); })]);
    }),
    form('New binder name', '', 'Create binder', function (name) { save({action: 'binder_save', name: name}); })
  ]);
}

// Copies of a printing that sit in no binder or place.
function unassigned(id) {
  var places = library.inventory.allocations[id] || {};
  return (library.owned[id] || 0) - sum(places);
}

function binderPage(binder) {
  var file = el('input', {type: 'file', accept: 'image/png,image/jpeg,image/webp'});
  file.onchange = function () { if (file.files.length) upload(file.files[0], binder); };
  var free = Object.keys(library.owned).filter(function (id) { return unassigned(id) > 0; });
  return section(binder.name, [
    button('‹ Binders', editorBack),
    cover(binder),
    el('p', {}, ['Cover image ', file]),
    binder.cover ? button('Remove cover', function () { art('DELETE', 'binder-art/' + binder.cover, ''); }) : null,
    form('Binder name', binder.name, 'Rename', function (name) { save({action: 'binder_save', id: binder.id, name: name}); }),
    el('h2', {}, ['In this binder']),
    list(Object.keys(binder.cards), 'This binder is empty.', function (id) {
      return cardRow(id, ['×' + binder.cards[id], button('Take one out', function () {
        save({action: 'binder_assign', binder: binder.id, printing: id, quantity: binder.cards[id] - 1});
      })]);
    }),
    el('h2', {}, ['Put cards in']),
    list(free, 'Every copy you own is already kept somewhere.', function (id) {
      return cardRow(id, [unassigned(id) + ' free', button('Put in binder', function () {
        save({action: 'binder_assign', binder: binder.id, printing: id, quantity: (binder.cards[id] || 0) + 1});
      })]);
    }),
    confirmButton('Delete binder', binder.id, function () {
      opened = null;
      save({action: 'binder_delete', id: binder.id});
    })
  ]);
}

// Sends an artwork request; the reply comes to receiveNativeArt under the same id.
function art(method, path, data, then) {
  var id = requestId();
  artReplies[id] = then;
  AndroidBinder.artwork(id, method, path, data);
}

// The picked image goes up as Base64; the binder then takes the stored image's id as its cover.
function upload(file, binder) {
  var reader = new FileReader();
  reader.onload = function () {
    art('POST', 'binder-art', String(reader.result).split(',')[1] || '', function (stored) {
      save({action: 'binder_save', id: binder.id, name: binder.name, cover: stored.id});
    });
  };
  reader.readAsDataURL(file);
}

function wishlists() {
  var wishlist = opened && opened.kind === 'wishlist' && byId(library.wishlists, opened.id);
  if (wishlist) return wishlistPage(wishlist);
  return section('Wishlists', [
    list(library.wishlists, 'No wishlists yet.', function (wishlist) {
      return el('div', {'class': 'item'}, [el('b', {}, [wishlist.name]),
        el('span', {'class': 'muted'}, [count(wishlist.printings.length, 'card')]),
        button('Open', function () { openItem('wishlist', wishlist.id); }),
        button('Send to cart', function () { save({action: 'wishlist_cart', id: wishlist.id}); })]);
    }),
    form('New wishlist name', '', 'Create wishlist', function (name) { save({action: 'wishlist_save', name: name, printings: []}); })
  ]);
}

function wishlistPage(wishlist) {
  function keep(printings) {
    save({action: 'wishlist_save', id: wishlist.id, name: wishlist.name, printings: printings});
  }
  return section(wishlist.name, [
    button('‹ Wishlists', editorBack),
    form('Wishlist name', wishlist.name, 'Rename', function (name) {
      save({action: 'wishlist_save', id: wishlist.id, name: name, printings: wishlist.printings});
    }),
    list(wishlist.printings, 'No cards yet.', function (id) {
      return cardRow(id, [button('Remove', function () {
        keep(wishlist.printings.filter(function (other) { return other !== id; }));
      })]);
    }),
    wishlist.printings.length ? button('Send to cart', function () { save({action: 'wishlist_cart', id: wishlist.id}); }, 'main') : null,
    el('h2', {}, ['Add cards']),
    finder('Add', function (id) {
      if (wishlist.printings.indexOf(id) < 0) keep(wishlist.printings.concat([id]));
    })
  ]);
}

function changeDeal(side, id, delta) {
  var quantity = (deal[side][id] || 0) + delta;
  if (quantity > 0) deal[side][id] = quantity;
  else delete deal[side][id];
  keepDeal();
}

function keepDeal() {
  localStorage.setItem('deal', JSON.stringify(deal));
  render();
}

// The balance is what is offered less what is wanted, at the latest Cardmarket prices.
function deals() {
  return section('Deal', [
    dealSide('want', 'I want'),
    dealSide('offer', 'I offer'),
    el('h2', {}, ['Balance ' + money(value(deal.offer) - value(deal.want))]),
    pricesFailure ? el('p', {'class': 'muted'}, [pricesFailure]) : null,
    sum(deal.want) + sum(deal.offer) ? confirmButton('Clear deal', 'deal', function () {
      deal = {want: {}, offer: {}};
      keepDeal();
    }) : null
  ]);
}

function dealSide(side, title) {
  var searching = opened && opened.kind === 'find' && opened.id === side;
  var choosing = opened && opened.kind === 'finish' && opened.id === side;
  return el('div', {'class': 'side'}, [
    el('h2', {}, [title + ' · ' + money(value(deal[side]))]),
    list(Object.keys(deal[side]), 'Nothing yet.', function (id) {
      return cardRow(id, ['×' + deal[side][id],
        button('−', function () { changeDeal(side, id, -1); }),
        button('+', function () { changeDeal(side, id, 1); })]);
    }),
    choosing ? finishChoice(side) : null,
    button('Scan', function () { AndroidBinder.scanForDeal(side); }, 'main'),
    searching ? finder('Add', function (id) { changeDeal(side, id, 1); }) : button('Find a card', function () { openItem('find', side); })
  ]);
}

// The finishes of a scanned card; the chosen one joins the side.
function finishChoice(side) {
  var first = cards[opened.ids[0]];
  return el('div', {'class': 'item'}, [el('b', {}, ['Which finish? ' + first.name + ' · ' + first.number])]
    .concat(opened.ids.map(function (id) {
      return button(cards[id].finish, function () { opened = null; changeDeal(side, id, 1); }, 'main');
    }), [button('Cancel', editorBack)]));
}

function adjust(kind, id, delta) {
  save({action: 'adjust', kind: kind, printing: id, delta: delta});
}

function collection() {
  if (opened && opened.kind === 'copies') return copies(opened.id);
  var inventory = library.inventory;
  return section('Collection', [
    el('p', {'class': 'muted'}, [count(sum(library.owned), 'card') + ' · ' + money(value(library.owned))]),
    list(Object.keys(library.owned), 'Your collection is empty.', function (id) {
      return cardRow(id, ['×' + library.owned[id],
        button('−', function () { adjust('owned', id, -1); }),
        button('+', function () { adjust('owned', id, 1); }),
        button('Where', function () { openItem('copies', id); })]);
    }),
    el('h2', {}, ['Places']),
    list(inventory.places, 'Boxes and decks you add here can hold copies too.', function (place) {
      return el('div', {'class': 'item'}, [el('b', {}, [place.name]), confirmButton('Delete place', place.id, function () {
        save({action: 'inventory_place_delete', revision: inventory.revision, id: place.id});
      })]);
    }),
    form('New place name', '', 'Add place', function (name) {
      save({action: 'inventory_place_save', revision: inventory.revision, name: name});
    }),
    el('h2', {}, ['Add cards']),
    finder('Add', function (id) { adjust('owned', id, 1); })
  ]);
}

// Where the copies of one printing are kept: each binder or place holding some, and the copies kept
// nowhere. A copy moves or goes one at a time, based on the inventory revision shown.
function copies(id) {
  var inventory = library.inventory;
  var names = {unassigned: 'Not kept anywhere'};
  library.binders.forEach(function (binder) { names[binder.id] = binder.name; });
  inventory.places.forEach(function (place) { names[place.id] = place.name; });
  var counts = JSON.parse(JSON.stringify(inventory.allocations[id] || {}));
  if (unassigned(id) > 0) counts.unassigned = unassigned(id);
  var card = cards[id] || {name: 'Unknown card'};
  return section(card.name, [
    button('‹ Collection', editorBack),
    library.owned[id] ? cardRow(id, ['×' + library.owned[id] + ' owned']) : el('p', {}, ['You no longer own this card.']),
    list(Object.keys(counts), '', function (place) {
      var target = el('select', {}, Object.keys(names).filter(function (other) { return other !== place; })
        .map(function (other) { return el('option', {value: other}, [names[other]]); }));
      return el('div', {'class': 'item'}, [el('b', {}, [names[place] || place]), ' ×' + counts[place], target,
        button('Move one', function () {
          save({action: 'inventory_move', revision: inventory.revision, printing: id, from: place, to: target.value, quantity: 1});
        }),
        button('Remove one', function () {
          save({action: 'inventory_remove', revision: inventory.revision, printing: id, place: place, quantity: 1});
        })]);
    })
  ]);
}

// Cardmarket Wants List lines for the given quantities: printings sharing an identity are added
// up, and printings without one are withheld, as the cart's export on the phone does.
function wants(quantities) {
  var totals = {};
  var order = [];
  var withheld = [];
  Object.keys(quantities).forEach(function (id) {
    var card = cards[id] || {name: id, number: '', finish: ''};
    if (!card.wants_identity) {
      withheld.push(card.name + ' · ' + card.number + ' · ' + card.finish + '\nNo saved Cardmarket identity.');
      return;
    }
    if (!(card.wants_identity in totals)) order.push(card.wants_identity);
    totals[card.wants_identity] = (totals[card.wants_identity] || 0) + quantities[id];
  });
  return {
    lines: order.map(function (identity) { return totals[identity] + 'x ' + identity; }),
    withheld: withheld,
    printings: quantities
  };
}

function copyLines(lines) {
  AndroidBinder.copyText(lines.join('\n'));
  notice = count(lines.length, 'Wants List line') + ' copied.';
  render();
}

function cart() {
  var ids = Object.keys(library.cart);
  var exported = wants(library.cart);
  return section('Cart', [
    el('p', {'class': 'muted'}, [count(sum(library.cart), 'card') + ' · ' + money(value(library.cart))]),
    list(ids, 'Your cart is empty.', function (id) {
      return cardRow(id, ['×' + library.cart[id],
        button('−', function () { adjust('cart', id, -1); }),
        button('+', function () { adjust('cart', id, 1); })]);
    }),
    ids.length ? button('Empty cart', function () { save({action: 'empty'}); }) : null,
    exported.lines.length ? button('Copy wants list', function () { copyLines(exported.lines); }, 'main') : null,
    exported.withheld.length ? el('p', {'class': 'muted'}, [exported.withheld.length + ' withheld: no saved Cardmarket identity.']) : null,
    ids.length ? form('List name', 'Cart ' + new Date().toISOString().slice(0, 10), 'Save list', function (name) {
      save({action: 'save', name: name, lines: exported.lines, withheld: exported.withheld, printings: exported.printings});
    }) : null,
    el('h2', {}, ['Saved lists']),
    list(library.lists, 'No saved lists.', function (saved) {
      return el('div', {'class': 'item'}, [el('b', {}, [saved.name]),
        el('span', {'class': 'muted'}, [count(saved.lines.length, 'line')]),
        button('Restore to cart', function () { save({action: 'cart_restore', list: saved.id}); }),
        button('Copy', function () { copyLines(saved.lines); }),
        confirmButton('Delete', saved.id, function () { save({action: 'delete', id: saved.id}); })]);
    })
  ]);
}

// ---- Start --------------------------------------------------------------------------------------

render();
AndroidBinder.catalogue();
AndroidBinder.library();

// The winch page: status from the websocket on port 19991, one form per operation, and the servlet's reads.
(function () {
  var here = document.currentScript;
  var root = document.createElement("div");
  root.id = "winch";
  here && here.parentNode ? here.parentNode.insertBefore(root, here) : document.body.appendChild(root);

  // [op, [[parameter key, input kind, status key that fills it]]]
  var OPS = [
    ["autocastcycle", [["payoutdepth", "num", "cmdArg_accPayOutDepth"], ["sleepatdepth", "text", "cmdArg_accSleepAtDepth"],
                       ["payindepth", "num", "cmdArg_accPayInDepth"], ["repeatdelay", "text", "cmdArg_accRepeatDelay"]]],
    ["autocastschedule", [["schedule", "text", "cmdArg_acsSchedule"], ["payoutdepth", "num", "cmdArg_acsPayOutDepth"],
                          ["sleepatdepth", "text", "cmdArg_acsSleepAtDepth"], ["payindepth", "num", "cmdArg_acsPayInDepth"]]],
    ["autopayin", [["idletimeout", "text", "cmdArg_apiIdleTimeout"]]],
    ["disableautopayin", []],
    ["autopoweronthinline", [["Auto Power On Thin Line", "bool", "cmdArg_autoPowerOnThinLineArg"]]],
    ["requiredepthsensor", [["required", "bool", "cmdArg_rdsRequired"]]],
    ["gotodepth", [["targetdepth", "num", "cmdArg_gttpDepth"]]],
    ["modelselect", [["cfgModelCode", "model", "cfgModelCode"], ["cfgTrimInput", "int01", null]]],
    ["gohome", []], ["payintostop", []], ["zerocount", []], ["brakerelease", []], ["stop", []], ["brakehold", []],
    ["loadtsmccode", []], ["pilotrequest", []], ["pilotrelease", []], ["forcepoweroff", []], ["togglepower", []],
    ["toggleenable", []], ["poweronthinline", []], ["poweroffthinline", []], ["payloadon", []], ["payloadoff", []],
    ["trim", []]];

  function el(tag, text, parent) {
    var e = document.createElement(tag);
    if (text !== undefined) e.textContent = text;
    if (parent) parent.appendChild(e);
    return e;
  }

  var state = el("div", "connecting", root);
  var error = el("div", "", root);
  error.className = "err";
  var forms = el("div", "", root);
  var reads = el("div", "", root);
  var readOut = el("pre", "", root);
  var table = el("table", "", root);
  var rows = {};
  var inputs = [];  // [input, kind, status key]
  var buttons = [];
  var modelSelect = null;
  var ws = null;

  OPS.forEach(function (op) {
    var form = el("form", "", forms);
    var button = el("button", op[0], form);
    buttons.push(button);
    var fields = op[1].map(function (p) {
      el("label", " " + p[0] + " ", form);
      var input;
      if (p[1] === "model") {
        input = modelSelect = el("select", "", form);
      } else {
        input = el("input", undefined, form);
        input.type = p[1] === "bool" || p[1] === "int01" ? "checkbox" : "text";
      }
      inputs.push([input, p[1], p[2]]);
      return [p[0], p[1], input];
    });
    form.onsubmit = function (ev) {
      ev.preventDefault();
      var msg = { op: op[0] };
      fields.forEach(function (f) {
        msg[f[0]] = f[1] === "bool" ? f[2].checked : f[1] === "int01" ? (f[2].checked ? 1 : 0) : f[2].value;
      });
      if (ws && ws.readyState === 1) ws.send(JSON.stringify(msg));
    };
  });

  ["readconfig", "readmodel", "readall", "defaultmodels"].forEach(function (op) {
    el("button", op, reads).onclick = function () {
      fetch("/winch/winch.html?op=" + op).then(function (r) { return r.text(); })
        .then(function (t) { readOut.textContent = t; }, function (e) { readOut.textContent = String(e); });
    };
  });

  function show(v) {
    return typeof v === "object" && v !== null ? JSON.stringify(v) : String(v);
  }

  function onStatus(m) {
    Object.keys(m).sort().forEach(function (k) {
      if (k === "message") return;
      if (!rows[k]) {
        var keys = Object.keys(rows).concat([k]).sort();
        var tr = document.createElement("tr");
        el("td", k, tr);
        rows[k] = el("td", "", tr);
        var next = rows[keys[keys.indexOf(k) + 1]];
        table.insertBefore(tr, next ? next.parentNode : null);
      }
      rows[k].textContent = show(m[k]);
    });
    inputs.forEach(function (i) {
      if (!i[2] || !(i[2] in m) || i[0] === document.activeElement) return;
      if (i[1] === "bool") i[0].checked = !!m[i[2]];
      else i[0].value = String(m[i[2]]);
    });
  }

  function onModels(m) {
    var keep = modelSelect.value;
    modelSelect.textContent = "";
    Object.keys(m.models || {}).forEach(function (code) {
      var o = el("option", code + " " + m.models[code].modelName, modelSelect);
      o.value = code;
    });
    if (keep) modelSelect.value = keep;
  }

  function setOpen(open) {
    buttons.forEach(function (b) { b.disabled = !open; });
  }

  function connect() {
    state.textContent = "connecting";
    setOpen(false);
    ws = new WebSocket("ws://" + location.hostname + ":19991/");
    ws.onopen = function () {
      state.textContent = "open";
      table.textContent = "";
      rows = {};
      setOpen(true);
    };
    ws.onclose = function () {
      state.textContent = "closed";
      setOpen(false);
      setTimeout(connect, 3000);
    };
    ws.onmessage = function (ev) {
      var m;
      try { m = JSON.parse(ev.data); } catch (e) { return; }
      if (m.message === "status") onStatus(m);
      else if (m.message === "models") onModels(m);
      else if (m.message === "execerror")
        error.textContent = new Date().toLocaleTimeString() + " " + (m.errormessage || "(no message)");
    };
  }
  connect();
})();

// Web share page: files shared nearby are listed by the server in the page; shared albums are
// read through the server's /api/ calls after the phone's user allows this browser.
var amoebaKey = null;

function downloadClick(url, name, size) {
  var a = document.createElement('a');
  a.href = url;
  a.download = name;
  document.body.appendChild(a);
  a.click();
  document.body.removeChild(a);
}

function api(path, method, body) {
  var xhr = new XMLHttpRequest();
  xhr.open(method || 'GET', '/api/' + path, false);
  if (amoebaKey) xhr.setRequestHeader('amoeba-key', amoebaKey);
  xhr.setRequestHeader('name', navigator.userAgent);
  if (body) xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  xhr.send(body || null);
  return xhr.status === 200 ? xhr.responseText : null;
}

function openAlbums() {
  var box = document.getElementById('albums');
  box.textContent = 'Waiting for the phone to allow access...';
  if (!amoebaKey) amoebaKey = api('auth');
  if (!amoebaKey) { box.textContent = 'Access was not allowed.'; return; }
  var folders = JSON.parse(api('get_folder') || '[]');
  box.textContent = '';
  folders.forEach(function (f) {
    var div = document.createElement('div');
    div.className = 'album';
    var title = document.createElement('h3');
    title.textContent = f.title + ' (' + f.footer + ')';
    div.appendChild(title);
    var media = JSON.parse(api('get_media/' + f.id) || '[]');
    media.forEach(function (m) {
      var img = document.createElement('img');
      img.src = '/assets/vm/media_thumb/' + m.id;
      img.onclick = function () { downloadMedia(m.id); };
      div.appendChild(img);
    });
    box.appendChild(div);
  });
}

function downloadMedia(id) {
  var form = document.createElement('form');
  form.method = 'POST';
  form.action = '/api/media_download';
  var input = document.createElement('input');
  input.type = 'hidden';
  input.name = 'files';
  input.value = '[' + id + ']';
  form.appendChild(input);
  document.body.appendChild(form);
  form.submit();
  document.body.removeChild(form);
}

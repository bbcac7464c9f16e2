// Functions that the app's generated pages call.
function finpag() { window.scrollTo(0, document.body.scrollHeight); }
function hidelayer(id) { document.getElementById(id).style.display = 'none'; }
function notificacionova(idn) {
  var text = prompt('Nova notificació');
  if (text) android.notifi_nova(idn, text);
}
function notifi_justificar(idn, id, tipus) {
  var text = prompt('Resposta (' + tipus + ')');
  if (text) android.notifi_respondre(id, idn, text);
}

// Puts the chosen folder into the form of documents_canvi.
function jsdriveactiu(nom, http) {
  document.getElementById('driveactiunom').value = nom;
  document.getElementById('driveactiuhttp').value = http;
}

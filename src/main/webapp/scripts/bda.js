// The functions the pages' HTML calls. Every page header includes this script.

var busyWindow = null;

// Shows a small "working" window while the submitted page is built.
function openBusyWindow() {
  busyWindow = window.open("", "bdaBusy", "width=300,height=100");
  if (busyWindow != null) {
    busyWindow.document.open();
    busyWindow.document.write("<html><head><title>Working</title></head><body><p>Working, please wait ...</p></body></html>");
    busyWindow.document.close();
  }
  return true;
}

function closeBusyWindow() {
  var w = window.open("", "bdaBusy");
  if (w != null) w.close();
  busyWindow = null;
}

// True when the text field holds more than blanks; otherwise shows msg.
function checkTextNoSubmit(field, msg) {
  var f = document.mainForm.elements[field];
  if (f == null || f.value.replace(/\s+/g, "") == "") {
    alert(msg);
    if (f != null) f.focus();
    return false;
  }
  return true;
}

// Checks the project name: only letters, digits, blanks, hyphens and underscores;
// outside English no blanks.
function checkProjName(badCharMsg, blankMsg) {
  var name = document.mainForm.projName.value;
  if (/[^A-Za-z0-9_ \-]/.test(name)) {
    alert(badCharMsg);
    return false;
  }
  var language = navigator.language || navigator.userLanguage || "en";
  if (language.indexOf("en") != 0 && /\s/.test(name)) {
    alert(blankMsg);
    return false;
  }
  return true;
}

// Empties the text fields of the form (the reset button).
function clearTextInput() {
  var e = document.mainForm.elements;
  for (var i = 0; i < e.length; i++) {
    if (e[i].type == "text") e[i].value = "";
  }
  return true;
}

// Opens a help page (at the anchor, if one is given) in the help window.
function displayHelp(url, anchor, lang) {
  if (anchor != "") url = url + "#" + anchor;
  var w = window.open(url, "bdaHelp", "width=600,height=500,scrollbars=yes,resizable=yes");
  if (w != null) w.focus();
}

// Submits the form when an entry of the list is chosen; otherwise shows msg.
function adminValidate(field, msg) {
  var f = document.mainForm.elements[field];
  if (f == null || f.selectedIndex < 0) {
    alert(msg);
    return false;
  }
  document.mainForm.submit();
  return true;
}

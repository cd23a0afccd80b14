/* Shows the host's texts on the page. */
window.onload = function () {
    var messages = window.hostMessages || {};
    document.getElementById("title").textContent = messages["html.title"] || "Player";
    document.getElementById("greeting").textContent = messages["html.greeting"] || "";
};

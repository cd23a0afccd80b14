/* Emulates the host in an ordinary browser: the texts the host would hand the page. */
window.hostMessages = window.hostMessages || {
    "html.title": "Player",
    "html.greeting": "Welcome"
};

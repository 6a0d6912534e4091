// Runs the prettifier page's script the way the WebView does: the three js-beautify builds,
// then the page's own script, with alert() caught.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

function page() {
	const alerts = [];
	const window = { atob, TextDecoder, alert: (m) => alerts.push(m) };
	window.window = window;
	const context = vm.createContext(window);
	for (const lib of ["beautify.js", "beautify-css.js", "beautify-html.js"])
		vm.runInContext(fs.readFileSync("node_modules/js-beautify/js/lib/" + lib, "utf8"), context);
	const html = fs.readFileSync("src/main/assets/prettifier/index.html", "utf8");
	vm.runInContext(html.match(/<script>([\s\S]*?)<\/script>/)[1], context);
	return { prettify: (text) => { context.prettify(Buffer.from(text, "utf8").toString("base64")); return alerts.pop(); } };
}

test("HTML is indented, with its non-ASCII text kept", () => {
	const out = page().prettify("<html><body><div><p>Grüße</p></div></body></html>");
	assert.strictEqual(out, "<html>\n\n<body>\n    <div>\n        <p>Grüße</p>\n    </div>\n</body>\n\n</html>");
});

test("JavaScript is split into lines and indented", () => {
	const out = page().prettify("function f(a){if(a){return 1;}return 2;}");
	assert.strictEqual(out, "function f(a) {\n    if (a) {\n        return 1;\n    }\n    return 2;\n}");
});

test("CSS gets one declaration a line", () => {
	const out = page().prettify("body{color:red;margin:0}");
	assert.strictEqual(out, "body {\n    color: red;\n    margin: 0\n}");
});

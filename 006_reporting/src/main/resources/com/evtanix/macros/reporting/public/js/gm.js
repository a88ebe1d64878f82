/*
 * Client part of the "field-link" macro: renders a link to the item whose id is in the dataset
 * field named by the id_field parameter. The link text is the text parameter, else the value of
 * the dataset field named by text_field, else the id.
 */
var PKMacros = PKMacros || {};

PKMacros["field-link"] = {
	render: function(context) {
		var params = context.params || {};
		var fields = context.dataFields || {};
		var id = fields[params.id_field];
		var el = context.parentElement;
		if (id === undefined || id === null || id === "") {
			el.innerHTML = "";
			return;
		}
		var text = params.text;
		if (!text && params.text_field)
			text = fields[params.text_field];
		if (!text)
			text = id;
		var a = document.createElement("a");
		a.href = "?fileid=" + encodeURIComponent(id);
		a.appendChild(document.createTextNode(text));
		el.innerHTML = "";
		el.appendChild(a);
	}
};

/* Behaviour of rendered wiki content on server-made pages (public section, reports). */

/* Opens or closes a cloak: the block has the cloak's id, its icon cell that id + "-icon". */
function changeCloakState(id) {
	var block = document.getElementById(id);
	var icon = document.getElementById(id + "-icon");
	if (!block)
		return;
	var collapsed = block.className.indexOf("cloak_block_collapsed") >= 0;
	block.className = collapsed ? "cloak_block" : "cloak_block_collapsed";
	if (icon)
		icon.className = collapsed ? "wiki_cloak_icon_expanded" : "wiki_cloak_icon_collapsed";
}

/*
 * Tracks a paged memory list: applying either starts fresh from a fetched page or appends it,
 * while created, updated and deleted patch items locally, clear the cursor and set needsReload.
 * After any local edit, appending fails until a non-append page is applied, which resets
 * needsReload to false.
 */
package com.garnonex.baize.data

data class MemoryPageState(
    val items: List<BaizeMemory> = emptyList(),
    val nextCursor: String? = null,
    val representation: String? = null,
    val needsReload: Boolean = false,
) {
    val isEditable: Boolean get() = representation == "items"
    /**
     * Complete only once a page has loaded, no cursor remains and no local edit is waiting for a
     * reload.
     */
    val isComplete: Boolean
        get() = representation != null && nextCursor == null && !needsReload

    fun applying(page: MemoryListResponse, append: Boolean): MemoryPageState {
        // Appending needs no pending reload and the same representation as the loaded pages;
        // otherwise require throws IllegalArgumentException.
        require(!append || (!needsReload && page.representation == representation)) {
            "记忆已更新，请刷新后继续。"
        }
        val seen = mutableSetOf<String>()
        val base = if (append) items else emptyList()
        seen += base.map { it.id }
        // Drop page entries whose id is already present
        val uniqueNext = page.items.filter { seen.add(it.id) }
        return MemoryPageState(
            items = base + uniqueNext,
            nextCursor = page.nextCursor,
            representation = page.representation,
        )
    }

    fun created(memory: BaizeMemory): MemoryPageState {
        val filtered = items.filterNot { it.id == memory.id }
        return copy(items = listOf(memory) + filtered, nextCursor = null, needsReload = true)
    }

    fun updated(memory: BaizeMemory): MemoryPageState =
        copy(
            items = items.map { if (it.id == memory.id) memory else it },
            nextCursor = null,
            needsReload = true,
        )

    fun deleted(id: String): MemoryPageState =
        copy(items = items.filterNot { it.id == id }, nextCursor = null, needsReload = true)
}

/*
 * Names an item's category as its group, or "Sem categoria" when the group is blank, e.g. "  ".
 */
package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

internal val ItemCategoryName: (PlaylistItem) -> String = { item ->
    item.group.ifBlank { "Sem categoria" }
}

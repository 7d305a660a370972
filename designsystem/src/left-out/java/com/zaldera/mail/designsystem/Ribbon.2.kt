/*
 * Draws a ribbon bar with the leading items in order, then an optional "more" button with a
 * caller-filled dropdown, then the trailing items. RibbonItemContent draws each item by its
 * RibbonItem kind. A command that has a menu opens and closes its own dropdown instead of running
 * onClick. Each menu's open flag is held in remembered state inside its own composable, so the
 * dropdowns do not affect one another.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OneBSimplifiedRibbon(
    items: List<RibbonItem>,
    trailing: List<RibbonItem>,
    compactLabels: Boolean,
    moreTooltip: String,
    modifier: Modifier = Modifier,
    showMore: Boolean = true,
    moreMenu: @Composable OneBMenuScope.() -> Unit = {},
) {
    // The flag is toggled by the button and cleared on dismiss, and it also drives selected, so
    // the button stays highlighted while the menu is open.
    var menuOpen by remember { mutableStateOf(false) }
    // Index of the first item that goes to the overflow.
    val overflowFrom = remember { intArrayOf(Int.MAX_VALUE) }
    OneBRibbonBar(modifier = modifier) {
        items.forEachIndexed { index, item ->
            if (index < overflowFrom[0]) {
                RibbonItemContent(item, compactLabels)
            }
        }
        if (showMore) {
            Box {
                OneBRibbonCommand(
                    icon = Icons.Filled.MoreHoriz,
                    label = null,
                    onClick = { menuOpen = !menuOpen },
                    enabled = true,
                    selected = menuOpen,
                    chevron = false,
                    tooltip = moreTooltip,
                    hint = null,
                )
                OneBMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) { moreMenu() }
            }
        }
        trailing.forEach { RibbonItemContent(it, compactLabels) }
    }
}

@Composable
private fun RibbonItemContent(item: RibbonItem, compactLabels: Boolean) {
    when (item) {
        is RibbonItem.Command -> {
            var menuOpen by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OneBRibbonCommand(
                    icon = item.icon,
                    label = (if (!item.iconOnly && !(item.labelOptional && compactLabels)) item.label else null),
                    onClick = if (item.menu != null) {
                        {
                            menuOpen = !menuOpen
                        }
                    } else {
                        item.onClick
                    },
                    enabled = item.enabled,
                    selected = item.on || menuOpen,
                    chevron = item.chevron,
                    tooltip = item.tooltip ?: item.label,
                    hint = item.hint,
                )
                if (item.menu != null) {
                    // The dropdown is fixed at 200 dp wide and runs item.menu with the menu scope
                    // as its receiver.
                    OneBMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        width = 200.dp,
                    ) { item.menu.invoke(this) }
                }
            }
        }

        is RibbonItem.Custom -> item.content()
        RibbonItem.Separator -> OneBRibbonSeparator()
    }
}

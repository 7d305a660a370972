package com.zaldera.mail.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Placeholder Fluent icon set: every icon is one solid shape on a 24 dp canvas, filled in
 * black so the caller's tint (OneBIcon, Icon) paints it. Chevrons and arrows point the way
 * their name says; status icons are round.
 */
object FluentIcons {

    private enum class Shape { Circle, Square, Diamond, Up, Down, Left, Right }

    private fun icon(name: String, shape: Shape = Shape.Square): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            addPath(pathData = addPathNodes(path(shape)), fill = SolidColor(Color.Black))
        }.build()

    private fun path(shape: Shape): String = when (shape) {
        Shape.Circle -> "M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16z"
        Shape.Square -> "M7 4h10a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3z"
        Shape.Diamond -> "M12 3l9 9-9 9-9-9z"
        Shape.Up -> "M12 5l8 13H4z"
        Shape.Down -> "M4 6h16l-8 13z"
        Shape.Left -> "M5 12l13-8v16z"
        Shape.Right -> "M19 12L6 20V4z"
    }

    val add: ImageVector = icon("add")
    val alert: ImageVector = icon("alert", Shape.Up)
    val archive: ImageVector = icon("archive")
    val arrowDownload: ImageVector = icon("arrowDownload", Shape.Down)
    val arrowForward: ImageVector = icon("arrowForward", Shape.Right)
    val arrowLeft: ImageVector = icon("arrowLeft", Shape.Left)
    val arrowReply: ImageVector = icon("arrowReply", Shape.Left)
    val arrowReplyAll: ImageVector = icon("arrowReplyAll", Shape.Left)
    val arrowSort: ImageVector = icon("arrowSort", Shape.Diamond)
    val arrowSortDownLines: ImageVector = icon("arrowSortDownLines", Shape.Down)
    val arrowSync: ImageVector = icon("arrowSync", Shape.Circle)
    val arrowUndo: ImageVector = icon("arrowUndo", Shape.Left)
    val attach: ImageVector = icon("attach")
    val calendarLtr: ImageVector = icon("calendarLtr")
    val checkboxUnchecked: ImageVector = icon("checkboxUnchecked")
    val checkmark: ImageVector = icon("checkmark")
    val checkmarkCircleFilled: ImageVector = icon("checkmarkCircleFilled", Shape.Circle)
    val chevronDown: ImageVector = icon("chevronDown", Shape.Down)
    val chevronLeft: ImageVector = icon("chevronLeft", Shape.Left)
    val chevronRight: ImageVector = icon("chevronRight", Shape.Right)
    val chevronUp: ImageVector = icon("chevronUp", Shape.Up)
    val clock: ImageVector = icon("clock", Shape.Circle)
    val cloudSync: ImageVector = icon("cloudSync", Shape.Circle)
    val compose: ImageVector = icon("compose")
    val copy: ImageVector = icon("copy")
    val delete: ImageVector = icon("delete")
    val desktop: ImageVector = icon("desktop")
    val dismiss: ImageVector = icon("dismiss", Shape.Diamond)
    val document: ImageVector = icon("document")
    val errorCircle: ImageVector = icon("errorCircle", Shape.Circle)
    val eye: ImageVector = icon("eye", Shape.Circle)
    val eyeOff: ImageVector = icon("eyeOff")
    val filter: ImageVector = icon("filter")
    val flag: ImageVector = icon("flag", Shape.Diamond)
    val flagFilled: ImageVector = icon("flagFilled", Shape.Diamond)
    val folderAdd: ImageVector = icon("folderAdd")
    val folderArrowRight: ImageVector = icon("folderArrowRight", Shape.Right)
    val folderOpen: ImageVector = icon("folderOpen")
    val globe: ImageVector = icon("globe", Shape.Circle)
    val imageOff: ImageVector = icon("imageOff")
    val info: ImageVector = icon("info", Shape.Circle)
    val key: ImageVector = icon("key", Shape.Diamond)
    val keyboard: ImageVector = icon("keyboard")
    val link: ImageVector = icon("link")
    val lockClosed: ImageVector = icon("lockClosed")
    val mail: ImageVector = icon("mail")
    val mailAdd: ImageVector = icon("mailAdd")
    val mailClock: ImageVector = icon("mailClock")
    val mailFilled: ImageVector = icon("mailFilled")
    val mailInbox: ImageVector = icon("mailInbox")
    val mailInboxDismiss: ImageVector = icon("mailInboxDismiss")
    val mailMultiple: ImageVector = icon("mailMultiple")
    val mailRead: ImageVector = icon("mailRead")
    val mailReply: ImageVector = icon("mailReply", Shape.Left)
    val mailUnread: ImageVector = icon("mailUnread")
    val mailWarning: ImageVector = icon("mailWarning")
    val moreHorizontal: ImageVector = icon("moreHorizontal")
    val open: ImageVector = icon("open", Shape.Right)
    val paintBrush: ImageVector = icon("paintBrush")
    val panelBottom: ImageVector = icon("panelBottom")
    val panelLeft: ImageVector = icon("panelLeft")
    val panelRight: ImageVector = icon("panelRight")
    val people: ImageVector = icon("people", Shape.Circle)
    val person: ImageVector = icon("person", Shape.Circle)
    val personAdd: ImageVector = icon("personAdd", Shape.Circle)
    val pin: ImageVector = icon("pin", Shape.Diamond)
    val pinFilled: ImageVector = icon("pinFilled", Shape.Diamond)
    val plugDisconnected: ImageVector = icon("plugDisconnected")
    val print: ImageVector = icon("print")
    val questionCircle: ImageVector = icon("questionCircle", Shape.Circle)
    val ribbon: ImageVector = icon("ribbon")
    val search: ImageVector = icon("search")
    val send: ImageVector = icon("send", Shape.Right)
    val settings: ImageVector = icon("settings")
    val shield: ImageVector = icon("shield")
    val shieldCheckmark: ImageVector = icon("shieldCheckmark")
    val shieldCheckmarkFilled: ImageVector = icon("shieldCheckmarkFilled")
    val shieldDismiss: ImageVector = icon("shieldDismiss")
    val shieldError: ImageVector = icon("shieldError")
    val sparkle: ImageVector = icon("sparkle", Shape.Diamond)
    val star: ImageVector = icon("star", Shape.Diamond)
    val starFilled: ImageVector = icon("starFilled", Shape.Diamond)
    val subtract: ImageVector = icon("subtract", Shape.Diamond)
    val tag: ImageVector = icon("tag", Shape.Diamond)
    val textAlignLeft: ImageVector = icon("textAlignLeft")
    val textFont: ImageVector = icon("textFont")
    val warning: ImageVector = icon("warning", Shape.Up)
    val weatherMoon: ImageVector = icon("weatherMoon", Shape.Circle)
    val weatherSunny: ImageVector = icon("weatherSunny", Shape.Circle)
    val windowMultiple: ImageVector = icon("windowMultiple")
}

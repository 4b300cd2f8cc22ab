package app.ui.model

/** An item of a categorized list, which its view holders are bound with. */
interface ListItem

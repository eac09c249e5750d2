package com.talrador.mobilesecurity.dms

// Data class for /api/user/getNotificationCount API
data class NotificationCount(val count: Int)

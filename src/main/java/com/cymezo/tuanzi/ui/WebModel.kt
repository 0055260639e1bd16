package com.cymezo.tuanzi.ui

import com.cymezo.tuanzi.ui.connect.ConnectViewModel

/** The web page's album writer: the same view model as the remote-control screen's (insert through AlbumRepository). */
typealias WebModel = ConnectViewModel

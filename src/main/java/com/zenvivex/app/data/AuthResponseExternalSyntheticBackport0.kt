package com.zenvivex.app.data

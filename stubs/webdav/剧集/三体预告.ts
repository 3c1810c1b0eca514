stand-in video: 三体 预告

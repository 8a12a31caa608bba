package el.colector

/** 保存私人司机档案后重新加载用户数据并跳转页面。 */
internal suspend fun MainActivity.savePrivateDriverProfileCoroutine() {
    // Suspends until loading and navigation finish; must run inside a coroutine.
    loadUserDataAndNavigate()
}

// Stand-in for the app's server (not available here): in-memory state on a JDK HttpServer at 127.0.0.1, JSON via Gson.
// Money is in fen. Pay requests name the product by id in coin_id or pay_type (VIP plan ids "1".."5", coin plan ids "101".."104").
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.jcodec.api.awt.AWTSequenceEncoder

class ApiError(val code: Int, msg: String) : RuntimeException(msg)

class User(val id: Long, var username: String, var password: String, var nickname: String, var level: Int = 0, var coins: Long = 0) {
    var endTime: String? = null
    var sex = "2"
    var avatar = ""
    var address = ""
    val collectedAlbums = LinkedHashSet<String>()
    val collectedModels = LinkedHashSet<String>()
    val boughtVideos = LinkedHashSet<String>()
    val addresses = mutableListOf<Address>()
    val deptId get() = if (level > 0) 109 else 100
}

class Address(val id: Long, var consignee: String, var phone: String, var province: String, var city: String,
              var district: String, var detail: String, var isDefault: Int)

class Model(val id: String, val name: String, val job: String, val height: String, val birthday: String, var views: Long, var collects: Long)

class Album(val id: String, val type: String, val title: String, val level: Int, val modelId: String, val time: String,
            var views: Long, var collects: Long, val tags: List<Int>, val pictures: Int)

class Video(val id: String, val type: String, val title: String, val level: Int, val price: Long, val modelId: String, val time: String, var views: Long)

class Comment(val id: Long, val productId: String, val type: String, val userId: Long, val content: String, val createTime: String)

class CouponDef(val id: String, val name: String, val money: Long, val total: Int, var remain: Int, val perLimit: Int, val useDays: Int, val minAmount: Long)

class UserCoupon(val id: String, val couponId: String, val userId: Long, val createTime: String, val expireTime: String) {
    var status = "0"
    var useTime: String? = null
    var orderNo: String? = null
}

class Plan(val id: String, val name: String, val level: Int, val money: Long, val months: Int, val description: String, val sort: Int, val coin: Int?)

class CoinPlan(val id: String, val amount: Long, val money: Long, val sort: Long)

class Order(val tradeNo: String, val userId: Long, val productId: String, val payType: String, val price: Long, val finalPrice: Long,
            val userCouponId: String?, val createTime: String) {
    var status = "unpaid"
}

class Backend {
    private class Req(val path: String, val query: Map<String, String>, val body: JsonObject?, val form: Map<String, String>,
                      val parts: Map<String, Pair<String?, ByteArray>>, val token: String?, val user: User?)
    private class Bin(val bytes: ByteArray, val type: String)
    private class Flat(val map: Map<String, Any?>)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val rnd = Random(8)
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Long>()
    val captchas = mutableMapOf<Long, String>()
    val emailCodes = mutableMapOf<String, String>()
    val models = mutableListOf<Model>()
    val albums = mutableListOf<Album>()
    val videos = mutableListOf<Video>()
    val tags = linkedMapOf(1 to "cosplay", 2 to "可爱", 3 to "性感", 8 to "美足", 5 to "萝莉", 6 to "百合", 4 to "清纯")
    val comments = mutableListOf<Comment>()
    /** model id -> (user id -> diamonds sent) */
    val diamonds = mutableMapOf<String, MutableMap<Long, Long>>()
    val hotKeywords = mutableListOf<String>()
    val searchCounts = mutableMapOf<String, Int>()
    val coupons = mutableListOf<CouponDef>()
    val userCoupons = mutableListOf<UserCoupon>()
    val plans = mutableListOf<Plan>()
    val coinPlans = mutableListOf<CoinPlan>()
    val orders = mutableListOf<Order>()
    val uploads = ConcurrentHashMap<String, ByteArray>()
    var bilv = 10
    private val noticeTitle = "新人福利：领取优惠券，开通会员立减"
    /** null means the version the app reports (no update). */
    var latestVersionCode: Int? = null
    var latestVersionName = ""
    var updateContent = "修复已知问题"
    var forceUpdate = false
    private val apkBytes = ByteArray(2048) { (it % 251).toByte() }
    private val feeds = mutableMapOf<String, Pair<List<String>, Int>>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val videoFiles = ConcurrentHashMap<String, ByteArray>()
    private var nextId = 1000L
    private val routes = mutableMapOf<String, Pair<Boolean, (Req) -> Any?>>()

    init {
        seed()
        routes()
    }

    fun start(): Backend {
        System.setProperty("java.awt.headless", "true")
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        println("[backend] listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun user(username: String): User? = synchronized(this) { users.find { it.username.equals(username, true) } }

    /** Back to the seed data (new accounts, collections, orders and codes dropped); the settings stay. */
    fun reset() = synchronized(this) { seed() }

    // ---------- seed ----------

    private fun seed() {
        listOf(users, models, albums, videos, comments, hotKeywords, coupons, userCoupons, plans, coinPlans, orders).forEach { it.clear() }
        listOf(tokens, captchas, emailCodes, diamonds, searchCounts, feeds).forEach { it.clear() }
        nextId = 1000L
        val names = listOf("林小雨", "苏晴", "白鹿", "夏沫", "安琪", "米雪", "唐糖", "叶子", "若曦", "小鱼", "可可", "星野")
        val jobs = listOf("平面模特", "Coser", "舞蹈演员", "学生", "摄影模特", "主播")
        names.forEachIndexed { i, n ->
            models += Model("${i + 1}", n, jobs[i % jobs.size], "${160 + i % 9}cm", "199${i % 10}-0${i % 9 + 1}-1${i % 9}",
                (i * 7919L + 3000) % 40000 + 800, (i * 131L) % 900 + 20)
        }
        val themes = listOf("夏日海边", "清晨花园", "城市夜色", "校园时光", "森系少女", "复古胶片", "雨天咖啡馆", "冬日暖阳", "古风汉服", "白色连衣裙")
        val tagIds = tags.keys.toList()
        for (i in 1..25) {
            val m = if (i <= 11) "1" else "${(i - 12) % 11 + 2}"
            albums += Album("$i", if (i % 3 == 0) "2" else "1", "${themes[i % themes.size]} · ${models[m.toInt() - 1].name}", (i - 1) % 6, m,
                day(i), (i * 7919L) % 30000 + if (i % 4 == 0) 10000 else 100, (i * 37L) % 500,
                listOf(i % 7, (i + 2) % 7, (i + 4) % 7).map { tagIds[it] }, 12 + i % 5)
        }
        for (i in 1..25) {
            val m = "${(i - 1) % 12 + 1}"
            videos += Video("$i", if (i % 4 == 0) "2" else "1", "${themes[(i + 3) % themes.size]}花絮 · ${models[m.toInt() - 1].name}",
                (i - 1) % 6, listOf(0L, 10L, 20L, 30L, 50L)[i % 5], m, day(i + 2), (i * 6271L) % 30000 + if (i % 3 == 0) 10000 else 200)
        }
        users += User(1, "demo@example.com", "123456", "演示用户")
        val fans = listOf("星河", "晚风", "木子", "阿杰", "小白", "青柠", "北辰", "七月", "南风", "橘子", "大熊", "糯米")
        fans.forEachIndexed { k, n ->
            val u = User(k + 2L, "fan${k + 1}@example.com", "123456", n, (k + 1) % 6)
            users += u
            diamonds.getOrPut("1") { mutableMapOf() }[u.id] = (13L - k) * 7
            if (k % 3 == 0) diamonds.getOrPut("${k % 5 + 2}") { mutableMapOf() }[u.id] = 5L + k
        }
        val texts = listOf("太好看了！", "期待下一期", "光线好温柔", "这组最喜欢", "支持支持", "构图很棒", "氛围感拉满", "求更多", "好美啊", "收藏了", "每天都来看", "爱了爱了")
        texts.forEachIndexed { k, t -> comments += Comment(k + 1L, "1", "2", k + 2L, t, day(k + 5)) }
        for (k in 0..2) {
            comments += Comment(20L + k, "1", "1", k + 2L, "永远支持你！${"❤".repeat(k + 1)}", day(k + 8))
            comments += Comment(30L + k, "1", "3", k + 5L, texts[k + 4], day(k + 9))
        }
        hotKeywords += listOf("林小雨", "cosplay", "夏日海边", "苏晴", "清纯", "古风汉服", "校园时光", "白鹿")
        coupons += CouponDef("1", "新人无门槛券", 500, 1000, 1000, 1, 7, 0)
        coupons += CouponDef("2", "满30减10", 1000, 500, 500, 1, 15, 3000)
        coupons += CouponDef("3", "满68减20", 2000, 200, 200, 2, 30, 6800)
        coupons += CouponDef("4", "满128减50", 5000, 2, 2, 1, 30, 12800)
        coupons += CouponDef("5", "限量满15减8", 800, 100, 0, 1, 7, 1500)
        plans += Plan("1", "炫银会员", 1, 1500, 1, "解锁炫银专辑，1个月", 1, null)
        plans += Plan("2", "黄金会员", 2, 3000, 1, "解锁黄金及以下专辑，1个月", 2, null)
        plans += Plan("3", "白金会员", 3, 6800, 3, "解锁白金及以下专辑，3个月，赠100积分", 3, 100)
        plans += Plan("4", "钻石会员", 4, 12800, 6, "解锁钻石及以下专辑，6个月，赠300积分", 4, 300)
        plans += Plan("5", "至尊会员", 5, 29800, 12, "解锁全部内容，12个月，赠1000积分", 5, 1000)
        coinPlans += CoinPlan("101", 60, 600, 1)
        coinPlans += CoinPlan("102", 330, 3000, 2)
        coinPlans += CoinPlan("103", 800, 6800, 3)
        coinPlans += CoinPlan("104", 1600, 12800, 4)
    }

    private fun day(n: Int): String = fmt(Calendar.getInstance().apply { set(2024, 0, 1, 10, 0, 0); add(Calendar.DAY_OF_MONTH, n) }.time)

    private fun fmt(d: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d)
    private fun now() = fmt(Date())
    private fun img(name: String) = "${baseUrl}img/$name.png"

    // ---------- HTTP ----------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/img/") -> return send(ex, 200, image(path.removePrefix("/img/").removeSuffix(".png")), "image/png")
                path.startsWith("/upload/") -> return uploads[path]?.let { send(ex, 200, it, "image/jpeg") } ?: send(ex, 404, ByteArray(0), "text/plain")
                path.startsWith("/video/") -> return send(ex, 200, videoFile(path.removePrefix("/video/").removeSuffix(".mp4")), "video/mp4")
                path == "/download/app.apk" -> return send(ex, 200, apkBytes, "application/vnd.android.package-archive")
            }
            val route = routes["${ex.requestMethod} $path"] ?: return json(ex, 404, mapOf("code" to 404, "msg" to "接口不存在"))
            val raw = ex.requestBody.readBytes()
            val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val text = String(raw, Charsets.UTF_8)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
            val out = synchronized(this) {
                val user = token?.let { tokens[it] }?.let { id -> users.find { it.id == id } }?.also { expire(it) }
                if (route.first && user == null) throw ApiError(401, "登录已过期，请重新登录")
                val body = if (text.trimStart().startsWith("{")) gson.fromJson(text, JsonObject::class.java) else null
                val form = if (ct.startsWith("application/x-www-form-urlencoded")) query(text) else emptyMap()
                val parts = if (ct.startsWith("multipart/")) multipart(raw, ct) else emptyMap()
                route.second(Req(path, query(ex.requestURI.rawQuery), body, form, parts, token, user))
            }
            when (out) {
                is Bin -> send(ex, 200, out.bytes, out.type)
                is Flat -> json(ex, 200, out.map)
                else -> json(ex, 200, mapOf("code" to 200, "msg" to "操作成功", "data" to out))
            }
        } catch (e: ApiError) {
            json(ex, if (e.code == 401) 401 else 200, mapOf("code" to e.code, "msg" to e.message))
        } catch (e: Throwable) {
            json(ex, 500, mapOf("code" to 500, "msg" to "服务器错误: $e"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun json(ex: HttpExchange, status: Int, body: Any) = send(ex, status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

    private fun query(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(raw: ByteArray, ct: String): Map<String, Pair<String?, ByteArray>> {
        val s = String(raw, Charsets.ISO_8859_1)
        return s.split("--" + ct.substringAfter("boundary=").substringBefore(';').trim('"')).drop(1).filter { !it.startsWith("--") }.associate { p ->
            val head = p.substringBefore("\r\n\r\n")
            Regex("[; ]name=\"([^\"]*)\"").find(head)!!.groupValues[1] to
                (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) to
                    p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun Req.s(k: String): String? = body?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: form[k] ?: query[k]
    private fun Req.need(k: String): String = s(k)?.trim()?.ifEmpty { null } ?: fail("缺少参数 $k")
    private fun Req.int(k: String, def: Int) = s(k)?.toIntOrNull() ?: def
    private fun Req.me() = user!!
    private fun Req.level() = user?.level ?: 0
    private fun fail(msg: String, code: Int = 500): Nothing = throw ApiError(code, msg)

    private fun get(path: String, auth: Boolean = false, f: (Req) -> Any?) { routes["GET $path"] = auth to f }
    private fun post(path: String, auth: Boolean = true, f: (Req) -> Any?) { routes["POST $path"] = auth to f }

    // ---------- paging ----------

    /** R style: reset=1 restarts; without it, the next batch for this token (or guest) and query. */
    private fun <T> feed(r: Req, items: List<T>, id: (T) -> String, out: (T) -> Any): Map<String, Any> {
        val key = (r.token ?: "guest") + r.path + r.query.filterKeys { it != "reset" }
        val (ids, pos) = feeds[key]?.takeIf { r.query["reset"] == null } ?: (items.map(id) to 0)
        val byId = items.associateBy(id)
        val batch = ids.drop(pos).take(FEED_SIZE)
        feeds[key] = ids to pos + batch.size
        return mapOf("list" to batch.mapNotNull { byId[it] }.map(out), "has_more" to (pos + batch.size < ids.size))
    }

    /** P style: page + has_more. */
    private fun <T> paged(r: Req, all: List<T>, size: Int = 10, out: (T) -> Any): Map<String, Any> {
        val p = r.int("page", 1).coerceAtLeast(1)
        return mapOf("list" to all.drop((p - 1) * size).take(size).map(out), "has_more" to (p * size < all.size))
    }

    /** B style: page + bare array of exactly 10. */
    private fun <T> bare(r: Req, all: List<T>, out: (T) -> Any) = all.drop((r.int("page", 1).coerceAtLeast(1) - 1) * 10).take(10).map(out)

    // ---------- views of the state ----------

    private fun model(id: String?) = models.find { it.id == id } ?: fail("模特不存在")
    private fun album(id: String?) = albums.find { it.id == id } ?: fail("专辑不存在")
    private fun video(id: String?) = videos.find { it.id == id } ?: fail("视频不存在")
    private fun avatar(u: User) = u.avatar.ifEmpty { img("user_${u.id}") }

    private fun albumItem(a: Album) = mapOf("album_id" to a.id, "album_type" to a.type, "title" to a.title, "avatar" to img("album_${a.id}"),
        "views" to a.views, "collects" to a.collects, "level" to a.level, "model_id" to a.modelId, "time" to a.time, "status" to 1)

    private fun videoItem(v: Video) = mapOf("video_id" to v.id, "title" to v.title, "poster" to img("video_${v.id}_poster"), "avatar" to img("video_${v.id}"),
        "views" to v.views, "level" to v.level, "video_type" to v.type, "time" to v.time, "status" to 1)

    private fun modelItem(m: Model) = mapOf("model_id" to m.id, "name" to m.name, "avatar" to img("model_${m.id}"), "views" to m.views)

    private fun modelOf(id: String) = model(id).let { mapOf("model_name" to it.name, "model_avatar" to img("model_${it.id}"), "model_job" to it.job) }

    private fun loginData(u: User, token: String?) = mapOf("token" to token, "username" to u.username, "nickname" to u.nickname, "dept_id" to u.deptId,
        "level" to u.level, "end_time" to u.endTime, "avatar" to avatar(u), "sex" to u.sex, "coin_balance" to u.coins)

    fun addUser(email: String, pw: String): User = synchronized(this) { User(++nextId, email, pw, email.substringBefore('@')).also { users += it } }

    fun login(u: User): Map<String, Any?> {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = u.id
        return loginData(u, t)
    }

    private fun expire(u: User) {
        if (u.endTime != null && u.endTime!! < now()) { u.level = 0; u.endTime = null }
    }

    private fun ranked(modelId: String) = diamonds[modelId].orEmpty().entries.sortedWith(compareBy({ -it.value }, { it.key }))
        .mapIndexed { i, (uid, n) ->
            val u = users.first { it.id == uid }
            mapOf("rank" to i + 1, "user_id" to "$uid", "name" to u.nickname, "avatar" to avatar(u), "diamond_num" to n.toInt(), "level" to u.level)
        }

    private fun commentModel(type: String, pid: String) = when (type) {
        "1" -> models.find { it.id == pid }?.id
        "2" -> albums.find { it.id == pid }?.modelId
        else -> videos.find { it.id == pid }?.modelId
    }

    private fun couponStatus(c: UserCoupon) = if (c.status == "0" && c.expireTime < now()) "2" else c.status

    private fun userCoupon(c: UserCoupon) = coupons.first { it.id == c.couponId }.let { d ->
        mapOf("user_coupon_id" to c.id, "coupon_id" to c.couponId, "user_id" to "${c.userId}", "money" to d.money, "status" to couponStatus(c),
            "use_time" to c.useTime, "expire_time" to c.expireTime, "order_no" to c.orderNo, "create_time" to c.createTime,
            "coupon_name" to d.name, "min_amount" to d.minAmount)
    }

    /** Coupons the user can still spend on an order of [amount] fen. */
    private fun usable(u: User, amount: Double) = userCoupons.filter {
        it.userId == u.id && couponStatus(it) == "0" && it.orderNo == null && coupons.first { d -> d.id == it.couponId }.minAmount <= amount
    }

    // ---------- routes ----------

    private fun routes() {
        authRoutes()
        contentRoutes()
        userRoutes()
        payRoutes()
    }

    private fun authRoutes() {
        get("/api/auth/captcha") { r ->
            val time = r.need("time").toLongOrNull() ?: fail("参数错误")
            val code = (1..4).map { CAPTCHA_CHARS[rnd.nextInt(CAPTCHA_CHARS.length)] }.joinToString("")
            captchas[time] = code
            Bin(captcha(code), "image/png")
        }
        post("/api/auth/login", false) { r ->
            val expected = captchas.remove(r.need("time").toLongOrNull() ?: fail("参数错误")) ?: fail("验证码已失效，请刷新")
            if (!expected.equals(r.need("code"), true)) fail("验证码错误")
            val u = users.find { it.username.equals(r.need("username"), true) && it.password == r.need("password") } ?: fail("账号或密码错误")
            expire(u)
            login(u)
        }
        post("/api/auth/emailCode", false) { r ->
            val email = r.need("username").lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail("邮箱格式不正确")
            val exists = users.any { it.username.equals(email, true) }
            if (r.s("type") == "reset" && !exists) fail("该邮箱未注册")
            if (r.s("type") != "reset" && exists) fail("该邮箱已注册")
            val code = "%06d".format(rnd.nextInt(1000000))
            emailCodes[email] = code
            // The code is only printed to standard output and kept in emailCodes, so register and
            // resetPassword accept it only from there. No e-mail is sent in this stub, unlike a
            // real e-mail verification step, which delivers the code to the address.
            println("[backend] e-mail code for $email: $code")
            null
        }
        post("/api/auth/register", false) { r ->
            val email = r.need("email").lowercase()
            if (users.any { it.username.equals(email, true) }) fail("该邮箱已注册")
            if (emailCodes[email] == null || emailCodes[email] != r.need("code")) fail("验证码错误")
            val pw = r.need("password")
            if (pw.length < 6) fail("密码长度不能少于6位")
            emailCodes.remove(email)
            login(addUser(email, pw))
        }
        post("/api/auth/resetPassword", false) { r ->
            val email = r.need("username").lowercase()
            val u = users.find { it.username.equals(email, true) } ?: fail("该邮箱未注册")
            if (emailCodes[email] == null || emailCodes[email] != r.need("emailCode")) fail("验证码错误")
            val pw = r.need("password")
            if (pw.length < 6) fail("密码长度不能少于6位")
            emailCodes.remove(email)
            u.password = pw
            tokens.values.removeAll { it == u.id }
            null
        }
        post("/api/auth/socialLogin", false) { r ->
            val provider = r.need("provider")
            val id = r.s("openid") ?: r.s("uid") ?: r.s("code") ?: fail("缺少登录凭证")
            val name = "${provider}_$id"
            val u = users.find { it.username == name }
                ?: User(++nextId, name, UUID.randomUUID().toString(), if (provider == "qq") "QQ用户" else "微信用户").also { users += it }
            expire(u)
            login(u)
        }
        get("/api/index/version") { r ->
            val mine = r.int("versionCode", 0)
            val latest = latestVersionCode ?: mine
            Flat(mapOf("code" to 200, "msg" to "success", "UpdateStatus" to if (latest > mine) (if (forceUpdate) 2 else 1) else 0,
                "VersionCode" to latest, "VersionName" to latestVersionName, "ModifyContent" to updateContent, "DownloadUrl" to "${baseUrl}download/app.apk",
                "ApkSize" to apkBytes.size / 1024, "ApkMd5" to md5(apkBytes)))
        }
    }

    private fun contentRoutes() {
        val byTime = { albums.sortedByDescending { it.time } }
        get("/api/index/home") {
            mapOf("banners" to albums.take(3).mapIndexed { i, a ->
                    mapOf("id" to a.id, "avatar" to img("album_${a.id}"), "poster" to img("banner_${i + 1}"), "type" to "album")
                },
                "latestAlbums" to byTime().take(6).map(::albumItem), "latestVideos" to videos.sortedByDescending { it.time }.take(6).map(::videoItem),
                "notice" to mapOf("notice_id" to 1, "notice_title" to noticeTitle, "notice_content" to noticeTitle, "notice_type" to "1", "status" to "0"))
        }
        get("/api/index/hot") { r -> feed(r, albums.sortedByDescending { it.views }, Album::id, ::albumItem) }
        get("/api/index/recommend") { r -> feed(r, albums.sortedByDescending { it.collects }, Album::id, ::albumItem) }
        get("/api/index/recommendVip") { r -> feed(r, byTime().filter { it.level > 0 }, Album::id, ::albumItem) }
        get("/api/index/recommend/type") { r -> feed(r, byTime().filter { it.type == r.need("album_type") }, Album::id, ::albumItem) }
        get("/api/index/tag") { r ->
            val tag = r.need("tagId").toIntOrNull() ?: fail("参数错误")
            feed(r, byTime().filter { tag in it.tags }, Album::id, ::albumItem)
        }
        get("/api/index/latest/albums") { r -> paged(r, byTime(), out = ::albumItem) }
        get("/api/index/hot/videos") { r -> feed(r, videos.sortedByDescending { it.views }, Video::id, ::videoItem) }
        get("/api/index/recommendVideo/type") { r ->
            feed(r, videos.filter { it.type == r.need("video_type") }.sortedByDescending { it.time }, Video::id, ::videoItem)
        }
        get("/api/index/latest/videos") { r -> paged(r, videos.sortedByDescending { it.time }, out = ::videoItem) }
        get("/api/index/hot/models") { r -> feed(r, models.sortedByDescending { it.views }, Model::id, ::modelItem) }
        get("/api/index/hot/diamondRank") { r ->
            val totals = models.map { it to diamonds[it.id].orEmpty().values.sum() }.sortedByDescending { it.second }
            paged(r, totals.mapIndexed { i, (m, n) ->
                mapOf("rank" to i + 1, "model_id" to m.id, "name" to m.name, "avatar" to img("model_${m.id}"), "total_diamonds" to n)
            }) { it }
        }
        get("/api/index/model") { r ->
            val m = model(r.need("model_id"))
            m.views++
            mapOf("model" to mapOf("model_id" to m.id, "name" to m.name, "avatar" to img("model_${m.id}"), "job" to m.job,
                "height" to m.height, "birthday" to m.birthday, "collects" to m.collects))
        }
        get("/api/index/model/albums") { r -> bare(r, byTime().filter { it.modelId == model(r.need("model_id")).id }, ::albumItem) }
        get("/api/index/model/guardRank") { r ->
            val all = ranked(model(r.need("model_id")).id)
            mapOf("bilv" to bilv, "list" to all.take(10), "has_more" to (all.size > 10))
        }
        get("/api/index/model/guardRank/list") { r ->
            paged(r, ranked(model(r.need("model_id")).id), r.int("page_size", 10).coerceIn(1, 100)) { it } + ("bilv" to bilv)
        }
        get("/api/index/hot/search") { mapOf("list" to hotKeywords.sortedByDescending { searchCounts[it] ?: 0 }.take(10)) }
        get("/api/index/search") { r ->
            val k = r.need("keyword")
            searchCounts[k] = (searchCounts[k] ?: 0) + 1
            if (k !in hotKeywords && searchCounts[k]!! >= 3) hotKeywords += k
            val hit = { s: String -> s.contains(k, true) }
            mapOf("albums" to albums.filter { a -> hit(a.title) || a.tags.any { hit(tags[it]!!) } }.map(::albumItem),
                "videos" to videos.filter { hit(it.title) }.map(::videoItem), "models" to models.filter { hit(it.name) }.map(::modelItem))
        }
        get("/api/vip/album") { r ->
            val a = album(r.need("album_id"))
            a.views++
            val all = (1..a.pictures).map { mapOf("id" to "${a.id}_$it", "url" to img("album_${a.id}_$it"), "album_id" to a.id) }
            mapOf("album" to albumItem(a) + modelOf(a.modelId), "pictures" to if (r.level() < a.level) all.take(FREE_PICTURES) else all, "total" to a.pictures)
        }
        get("/api/vip/video") { r ->
            val v = video(r.need("video_id"))
            v.views++
            val bought = r.user?.boughtVideos?.contains(v.id) == true
            mapOf("video" to videoItem(v) + modelOf(v.modelId) + mapOf("price" to v.price, "model_id" to v.modelId, "bought" to bought, "restricted" to (r.level() < v.level),
                "url" to if (bought) "${baseUrl}video/${v.id}.mp4" else "", "preview" to img("video_${v.id}_poster"), "is_video" to true, "collect_type" to "3"))
        }
        get("/api/vip/queryCollectAlbum") { r -> mapOf("collected" to (r.user?.collectedAlbums?.contains(album(r.need("album_id")).id) == true)) }
        get("/api/vip/queryCollectModel") { r -> mapOf("collected" to (r.user?.collectedModels?.contains(model(r.need("model_id")).id) == true)) }
        get("/api/vip/comments") { r ->
            val type = r.s("comment_type") ?: "2"
            val list = comments.filter { it.type == type && it.productId == r.need("product_id") }.sortedByDescending { it.id }
            paged(r, list) { c ->
                val u = users.first { it.id == c.userId }
                mapOf("comment_id" to c.id, "product_id" to c.productId, "user_id" to c.userId, "content" to c.content, "comment_type" to c.type,
                    "create_time" to c.createTime, "comment_date" to c.createTime.take(10), "name" to u.nickname, "avatar" to avatar(u), "level" to u.level,
                    "kela" to (commentModel(c.type, c.productId)?.let { diamonds[it]?.get(u.id) } ?: 0L))
            } + ("total" to list.size)
        }
        get("/api/vip/recommend/follow", true) { r -> bare(r, byTime().filter { it.modelId in r.me().collectedModels }, ::albumItem) }
        get("/api/vip/collectsAlbum", true) { r -> bare(r, r.me().collectedAlbums.reversed().map { album(it) }, ::albumItem) }
        get("/api/vip/collectsModel", true) { r -> bare(r, r.me().collectedModels.reversed().map { model(it) }, ::modelItem) }
        get("/api/vip/purchasedVideos", true) { r -> bare(r, r.me().boughtVideos.reversed().map { video(it) }, ::videoItem) }
    }

    private fun userRoutes() {
        get("/api/user/info", true) { r -> loginData(r.me(), r.token) }
        post("/api/user/update") { r ->
            val u = r.me()
            r.s("nickname")?.let { u.nickname = it.trim().ifEmpty { fail("昵称不能为空") } }
            r.s("sex")?.let { u.sex = it.takeIf { it in listOf("0", "1", "2") } ?: fail("性别参数错误") }
            r.s("address")?.let { u.address = it }
            r.s("avatar")?.let { u.avatar = it }
            null
        }
        post("/api/user/password") { r ->
            val u = r.me()
            val new = r.need("newPassword")
            if (u.password != r.need("oldPassword")) fail("原密码错误")
            if (new.length !in 6..20) fail("密码长度需为6-20位")
            if (new == u.password) fail("新密码不能与旧密码相同")
            u.password = new
            null
        }
        post("/api/user/upload/image") { r ->
            val (name, bytes) = r.parts["file"] ?: fail("请选择文件")
            if (bytes.isEmpty()) fail("文件为空")
            val path = "/upload/${++nextId}.${name?.substringAfterLast('.', "jpg") ?: "jpg"}"
            uploads[path] = bytes
            mapOf("url" to baseUrl + path.drop(1))
        }
        get("/api/user/address/list", true) { r ->
            r.me().addresses.map {
                mapOf("id" to it.id, "consignee" to it.consignee, "phone" to it.phone, "province" to it.province, "city" to it.city, "district" to it.district,
                    "detail" to it.detail, "full_address" to it.province + it.city + it.district + it.detail, "is_default" to it.isDefault)
            }
        }
        post("/api/user/address/add") { r ->
            val u = r.me()
            val a = Address(++nextId, r.need("consignee"), r.need("phone"), r.need("province"), r.s("city") ?: "", r.s("district") ?: "", r.need("detail"), 0)
            u.addresses += a
            if (r.int("is_default", 0) == 1) u.addresses.forEach { it.isDefault = if (it === a) 1 else 0 }
            mapOf("address_id" to a.id)
        }
        post("/api/user/address/update") { r ->
            val u = r.me()
            val a = u.addresses.find { it.id == r.need("id").toLongOrNull() } ?: fail("地址不存在")
            a.consignee = r.need("consignee"); a.phone = r.need("phone"); a.province = r.need("province")
            a.city = r.s("city") ?: ""; a.district = r.s("district") ?: ""; a.detail = r.need("detail")
            if (r.int("is_default", 0) == 1) u.addresses.forEach { it.isDefault = if (it === a) 1 else 0 }
            null
        }
        post("/api/user/address/delete") { r ->
            if (!r.me().addresses.removeIf { it.id == r.need("id").toLongOrNull() }) fail("地址不存在")
            null
        }
        post("/api/user/address/default") { r ->
            val u = r.me()
            val a = u.addresses.find { it.id == r.need("id").toLongOrNull() } ?: fail("地址不存在")
            u.addresses.forEach { it.isDefault = if (it === a) 1 else 0 }
            null
        }
        post("/api/user/doAlbumCollect") { r ->
            val a = album(r.need("album_id"))
            val set = r.me().collectedAlbums
            val on = if (set.remove(a.id)) false else set.add(a.id)
            a.collects += if (on) 1 else -1
            mapOf("collected" to on)
        }
        post("/api/user/doModelCollect") { r ->
            val m = model(r.need("model_id"))
            val set = r.me().collectedModels
            val on = if (set.remove(m.id)) false else set.add(m.id)
            m.collects += if (on) 1 else -1
            mapOf("collected" to on)
        }
        post("/api/user/comment") { r ->
            val type = r.need("comment_type")
            val pid = r.need("product_id")
            val text = r.s("content")?.trim().orEmpty()
            if (type !in listOf("1", "2", "3")) fail("评论类型错误")
            if (commentModel(type, pid) == null) fail("内容不存在")
            if (text.isEmpty()) fail("评论内容不能为空")
            if (text.length > 200) fail("评论不能超过200字")
            comments += Comment(++nextId, pid, type, r.me().id, text, now())
            null
        }
        post("/api/user/sendDiamond") { r ->
            val u = r.me()
            val m = model(r.need("model_id"))
            val n = r.need("ring_num").toLongOrNull()?.takeIf { it in 1..1_000_000 } ?: fail("数量范围为 1 - 1,000,000")
            if (u.coins < n * bilv) fail("余额不足")
            u.coins -= n * bilv
            diamonds.getOrPut(m.id) { mutableMapOf() }.merge(u.id, n) { a, b -> a + b }
            null
        }
        post("/api/user/buyVideo") { r ->
            val u = r.me()
            val v = video(r.need("video_id"))
            when {
                v.id in u.boughtVideos -> "已购买"
                u.level < v.level -> fail("会员等级不足")
                u.coins < v.price -> fail("余额不足")
                else -> { u.coins -= v.price; u.boughtVideos += v.id; "购买成功" }
            }
        }
    }

    private fun payRoutes() {
        get("/api/vip/coupon/list", true) { r ->
            coupons.map { c ->
                mapOf("coupon_id" to c.id, "coupon_name" to c.name, "money" to c.money, "total_count" to c.total, "remain_count" to c.remain, "per_limit" to c.perLimit,
                    "use_days" to c.useDays, "min_amount" to c.minAmount, "is_received" to userCoupons.any { it.userId == r.me().id && it.couponId == c.id })
            }
        }
        post("/api/vip/coupon/receive") { r ->
            val c = coupons.find { it.id == r.need("coupon_id") } ?: fail("优惠券不存在")
            if (c.remain <= 0) fail("优惠券已领完")
            if (userCoupons.count { it.userId == r.me().id && it.couponId == c.id } >= c.perLimit) fail("已达领取上限")
            c.remain--
            userCoupons += UserCoupon("${++nextId}", c.id, r.me().id, now(), fmt(Date(System.currentTimeMillis() + c.useDays * 86_400_000L)))
            null
        }
        get("/api/vip/coupon/my", true) { r ->
            val st = r.s("status")
            userCoupons.filter { it.userId == r.me().id && (st == null || couponStatus(it) == st) }.sortedByDescending { it.createTime }.map(::userCoupon)
        }
        get("/api/vip/coupon/usable", true) { r -> usable(r.me(), r.need("amount").toDoubleOrNull() ?: fail("参数错误")).map(::userCoupon) }
        post("/api/vip/coupon/rollback") { r ->
            val o = orders.find { it.tradeNo == r.need("trade_no") && it.userId == r.me().id && it.status == "unpaid" } ?: fail("订单不存在或已完成")
            o.status = "cancelled"
            userCoupons.find { it.orderNo == o.tradeNo && it.status == "0" }?.orderNo = null
            null
        }
        get("/api/pay/plans") {
            plans.map {
                mapOf("plan_id" to it.id, "plan_name" to it.name, "plan_type" to "${it.level}", "money" to it.money, "months" to it.months,
                    "description" to it.description, "sort" to it.sort, "coin" to it.coin)
            }
        }
        get("/api/pay/coinPlans") { coinPlans.map { mapOf("coin_id" to it.id, "coin_amount" to it.amount, "money" to it.money, "sort" to it.sort) } }
        // The reply copies the field names of WeChat Pay's app payment parameters, but the values
        // are different. appid and partnerid are fixed, and prepayid is built here from the trade
        // number instead of being obtained from WeChat. sign is an uppercase MD5 of trade number,
        // nonce and timestamp only; WeChat Pay signs the sorted fields together with the merchant
        // key. The WeChat SDK would therefore reject this payment. Only zeropay below marks an
        // order paid and calls grant, so an order made here stays unpaid.
        post("/api/pay/wechatapp") { r ->
            val o = order(r, "wechat")
            val nonce = md5(o.tradeNo.toByteArray()).take(16)
            val ts = "${System.currentTimeMillis() / 1000}"
            mapOf("appid" to "wx_standin", "partnerid" to "1900000000", "prepayid" to "wx${o.tradeNo}", "package" to "Sign=WXPay", "noncestr" to nonce,
                "timestamp" to ts, "sign" to md5("${o.tradeNo}$nonce$ts".toByteArray()).uppercase(), "trade_no" to o.tradeNo)
        }
        // orderStr holds only app_id, out_trade_no and total_amount. A real Alipay app order
        // string also carries method, biz_content and an RSA sign, so the Alipay SDK cannot pay
        // with this one, and the order is never marked paid. total_amount is in yuan with two
        // decimals: a finalPrice of 2800 fen becomes "28.00".
        post("/api/pay/alipayApp") { r ->
            val o = order(r, "alipay")
            val total = "%.2f".format(o.finalPrice / 100.0)
            mapOf("orderStr" to "app_id=standin&out_trade_no=${o.tradeNo}&total_amount=$total", "trade_no" to o.tradeNo, "money" to o.finalPrice)
        }
        post("/api/pay/zeropay") { r ->
            r.need("user_coupon_id")
            val o = order(r, "zero")
            val c = userCoupons.first { it.id == o.userCouponId }
            c.status = "1"; c.useTime = now(); c.orderNo = o.tradeNo
            o.status = "paid"
            grant(r.me(), o.productId)
            null
        }
    }

    /** Creates an unpaid order for the named plan, holding the given coupon. */
    private fun order(r: Req, payType: String): Order {
        val u = r.me()
        val ids = listOfNotNull(r.s("coin_id"), r.s("pay_type"))
        val price = ids.firstNotNullOfOrNull { id -> plans.find { it.id == id }?.money ?: coinPlans.find { it.id == id }?.money } ?: fail("套餐不存在")
        val pid = ids.first { id -> plans.any { it.id == id } || coinPlans.any { it.id == id } }
        val c = r.s("user_coupon_id")?.ifEmpty { null }?.let { id -> usable(u, price.toDouble()).find { it.id == id } ?: fail("优惠券不可用") }
        val money = c?.let { coupons.first { d -> d.id == it.couponId }.money } ?: 0L
        if (payType == "zero" && money < price) fail("优惠券金额不足以抵扣")
        val o = Order("T${System.currentTimeMillis()}${++nextId}", u.id, pid, payType, price, (price - money).coerceAtLeast(0), c?.id, now())
        orders += o
        c?.orderNo = o.tradeNo
        return o
    }

    private fun grant(u: User, productId: String) {
        coinPlans.find { it.id == productId }?.let { u.coins += it.amount; return }
        val p = plans.first { it.id == productId }
        val from = Calendar.getInstance()
        u.endTime?.takeIf { it > now() }?.let { from.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(it) }
        from.add(Calendar.MONTH, p.months)
        u.endTime = fmt(from.time)
        u.level = maxOf(u.level, p.level)
        u.coins += p.coin ?: 0
    }

    // ---------- images ----------

    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    private fun png(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    private fun image(name: String): ByteArray = images.getOrPut(name) {
        val (w, h) = when {
            name.startsWith("banner") -> 720 to 300
            name.startsWith("user") || name.startsWith("model") -> 200 to 200
            else -> 300 to 400
        }
        png(picture(name.replace('_', ' '), w, h, (name.hashCode() and 0xffff) / 65535f))
    }

    private fun picture(label: String, w: Int, h: Int, hue: Float): BufferedImage {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(hue, 0.45f, 0.85f)
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        g.drawString(label, (w - g.fontMetrics.stringWidth(label)) / 2, h / 2)
        g.dispose()
        return img
    }

    /** A one-second H.264 MP4 made by jcodec, ten frames in changing colours with the video's id on them; made once per id. */
    private fun videoFile(id: String): ByteArray = videoFiles.getOrPut(id) {
        val file = File.createTempFile("video_$id", ".mp4")
        try {
            val encoder = AWTSequenceEncoder.createSequenceEncoder(file, 10)
            repeat(10) { encoder.encodeImage(picture("video $id", 320, 240, it / 10f)) }
            encoder.finish()
            file.readBytes()
        } finally {
            file.delete()
        }
    }

    private fun captcha(code: String): ByteArray {
        val img = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0xEEF2F7)
        g.fillRect(0, 0, 120, 44)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.stroke = BasicStroke(1.5f)
        repeat(4) {
            g.color = Color(rnd.nextInt(0xFFFFFF)).brighter()
            g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44))
        }
        g.font = Font(Font.MONOSPACED, Font.BOLD, 28)
        code.forEachIndexed { i, ch ->
            g.color = Color(rnd.nextInt(0x60), rnd.nextInt(0x60), 0x40 + rnd.nextInt(0x80))
            g.drawString("$ch", 10 + i * 27, 32 + rnd.nextInt(5) - 2)
        }
        g.dispose()
        return png(img)
    }

    companion object {
        private const val FEED_SIZE = 8
        private const val FREE_PICTURES = 3
        private const val CAPTCHA_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        @Volatile private var instance: Backend? = null

        /** One running stand-in per JVM; RetrofitClient reads the base URL from "meituhai.base_url". */
        @Synchronized
        fun shared(): Backend = instance ?: Backend().start().also {
            instance = it
            System.setProperty("meituhai.base_url", it.baseUrl)
        }
    }
}

package com.galralia.meituhai.network

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * API 服务接口
 */
interface ApiService {

    /**
     * 登录
     */
    @POST("/api/auth/login")
    fun login(@Body request: LoginRequest): Call<LoginResponse>

    /**
     * 注册
     */
    @POST("/api/auth/register")
    fun register(@Body request: RegisterRequest): Call<LoginResponse>

    /**
     * 发送邮箱验证码
     */
    @POST("/api/auth/emailCode")
    fun sendEmailCode(@Body request: EmailCodeRequest): Call<BaseResponse>

    /**
     * 重置密码
     */
    @POST("/api/auth/resetPassword")
    fun resetPassword(@Body request: ForgotPasswordRequest): Call<BaseResponse>

    /**
     * 第三方登录
     */
    @POST("/api/auth/socialLogin")
    fun socialLogin(@Body request: SocialLoginRequest): Call<LoginResponse>

    /**
     * 获取首页数据
     */
    @GET("/api/index/home")
    fun getHomeData(): Call<HomeResponse>

    /**
     * 获取热门作品列表
     */
    @GET("/api/index/hot")
    fun getHotAlbums(@Query("reset") reset: String? = null): Call<RecommendResponse>

    /**
     * 获取推荐作品列表
     */
    @GET("/api/index/recommend")
    fun getRecommendAlbums(@Query("reset") reset: String? = null): Call<RecommendResponse>

    /**
     * 获取热门视频列表
     */
    @GET("/api/index/hot/videos")
    fun getHotVideos(@Query("reset") reset: String? = null): Call<VideoListResponse>

    /**
     * 获取最新视频列表
     */
    @GET("/api/index/latest/videos")
    fun getLatestVideos(@Query("page") page: Int): Call<VideoListResponse>

    /**
     * 按类型获取推荐视频列表
     */
    @GET("/api/index/recommendVideo/type")
    fun getRecommendTypeVideos(
        @Query("video_type") videoType: String,
        @Query("reset") reset: String? = null
    ): Call<VideoListResponse>

    /**
     * 获取视频详情
     */
    @GET("/api/vip/video")
    fun getVideoDetail(@Query("video_id") videoId: String): Call<VideoDetailResponse>

    /**
     * 获取热门模特
     */
    @GET("/api/index/hot/models")
    fun getHotModels(@Query("reset") reset: String? = null): Call<HotModelRecommendResponse>

    /**
     * 给模特送钻石
     */
    @POST("/api/user/sendDiamond")
    fun sendDiamond(@Body request: SendDiamondRequest): Call<BaseResponse>

    /**
     * 获取钻石排行榜
     */
    @GET("/api/index/hot/diamondRank")
    fun getDiamondRank(@Query("page") page: Int): Call<DiamondRankResponse>

    /**
     * 获取护卫榜
     */
    @GET("/api/index/model/guardRank")
    fun getGuardRank(@Query("model_id") modelId: String): Call<GuardRankResponse>

    /**
     * 分页获取护卫榜
     */
    @GET("/api/index/model/guardRank/list")
    fun getGuardRankPage(
        @Query("model_id") modelId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int = 10
    ): Call<GuardRankResponse>

    /**
     * 获取模特详情
     */
    @GET("/api/index/model")
    fun getModelDetail(@Query("model_id") modelId: String): Call<ModelDetailResponse>

    /**
     * 获取模特旗下专辑
     */
    @GET("/api/index/model/albums")
    fun getModelAlbums(
        @Query("model_id") modelId: String,
        @Query("page") page: Int
    ): Call<AlbumListResponse>

    /**
     * 获取专辑详情
     */
    @GET("/api/vip/album")
    fun getAlbumDetail(@Query("album_id") albumId: String): Call<AlbumDetailResponse>

    /**
     * 获取最新作品列表
     */
    @GET("/api/index/latest/albums")
    fun getLatestAlbums(@Query("page") page: Int): Call<RecommendResponse>

    /**
     * 获取VIP推荐作品列表
     */
    @GET("/api/index/recommendVip")
    fun getRecommendVipAlbums(@Query("reset") reset: String? = null): Call<RecommendResponse>

    /**
     * 按标签获取作品列表
     */
    @GET("/api/index/tag")
    fun getTagAlbums(
        @Query("tagId") tagId: Int,
        @Query("reset") reset: String? = null
    ): Call<RecommendResponse>

    /**
     * 按类型获取推荐作品列表
     */
    @GET("/api/index/recommend/type")
    fun getRecommendTypeAlbums(
        @Query("album_type") albumType: String,
        @Query("reset") reset: String? = null
    ): Call<RecommendResponse>

    /**
     * 获取热搜关键词
     */
    @GET("/api/index/hot/search")
    fun getHotSearchKeywords(): Call<HotSearchResponse>

    /**
     * 搜索
     */
    @GET("/api/index/search")
    fun search(@Query("keyword") keyword: String): Call<SearchResponse>

    /**
     * 获取套餐列表
     */
    @GET("/api/pay/plans")
    fun getPayPlans(): Call<PayPlanResponse>

    /**
     * 获取金币充值套餐
     */
    @GET("/api/pay/coinPlans")
    fun getCoinPlans(): Call<CoinPlanResponse>

    /**
     * 获取用户信息
     */
    @GET("/api/user/info")
    fun getUserInfo(): Call<LoginResponse>

    /**
     * 获取关注的专辑列表
     */
    @GET("/api/vip/recommend/follow")
    fun getFollowAlbums(@Query("page") page: Int): Call<AlbumListResponse>

    /**
     * 0元支付
     */
    @POST("/api/pay/zeropay")
    fun zeroPay(@Body request: ZeroPayRequest): Call<BaseResponse>

    /**
     * APP支付宝支付
     */
    @POST("/api/pay/alipayApp")
    fun alipayAppPay(@Body request: WxPayRequest): Call<AlipayResponse>

    /**
     * 检测App版本
     */
    @GET("/api/index/version")
    fun checkAppVersion(): Call<AppVersionResponse>

    /**
     * 查询模特是否已收藏
     */
    @GET("/api/vip/queryCollectModel")
    fun queryCollectModel(@Query("model_id") modelId: String): Call<CollectStatusResponse>

    /**
     * 收藏/取消收藏模特
     */
    @POST("/api/user/doModelCollect")
    fun doModelCollect(@Body request: ModelCollectRequest): Call<CollectStatusResponse>

    /**
     * 获取收藏模特列表
     */
    @GET("/api/vip/collectsModel")
    fun getCollectModels(@Query("page") page: Int): Call<HotModelListResponse>

    /**
     * 查询专辑是否已收藏
     */
    @GET("/api/vip/queryCollectAlbum")
    fun queryCollectAlbum(@Query("album_id") albumId: String): Call<CollectStatusResponse>

    /**
     * 收藏/取消收藏专辑
     */
    @POST("/api/user/doAlbumCollect")
    fun doAlbumCollect(@Body request: AlbumCollectRequest): Call<CollectStatusResponse>

    /**
     * 获取已购买的视频列表
     */
    @GET("/api/vip/purchasedVideos")
    fun getPurchasedVideos(@Query("page") page: Int): Call<VideoListSimpleResponse>

    /**
     * 获取收藏专辑列表
     */
    @GET("/api/vip/collectsAlbum")
    fun getCollectAlbums(@Query("page") page: Int): Call<AlbumListResponse>

    /**
     * 购买视频
     */
    @POST("/api/user/buyVideo")
    fun buyVideo(@Body request: BuyVideoRequest): Call<GenericResponse>

    /**
     * 微信APP支付
     */
    @POST("/api/pay/wechatapp")
    fun wxAppPay(@Body request: WxPayRequest): Call<WxPayResponse>

    /**
     * 图片上传
     */
    @Multipart
    @POST("/api/user/upload/image")
    fun uploadImage(@Part file: MultipartBody.Part): Call<UploadResponse>

    /**
     * 更新用户信息
     */
    @POST("/api/user/update")
    fun updateUserInfo(@Body request: UserUpdateRequest): Call<BaseResponse>

    /**
     * 修改密码
     */
    @POST("/api/user/password")
    fun changePassword(@Body request: ChangePasswordRequest): Call<BaseResponse>

    // ========== 地址相关 ==========

    /**
     * 获取地址列表
     */
    @GET("/api/user/address/list")
    fun getAddressList(): Call<AddressListResponse>

    /**
     * 添加地址
     */
    @POST("/api/user/address/add")
    fun addAddress(@Body request: AddressRequest): Call<AddressResponse>

    /**
     * 更新地址
     */
    @POST("/api/user/address/update")
    fun updateAddress(@Body request: AddressRequest): Call<BaseResponse>

    /**
     * 删除地址
     */
    @POST("/api/user/address/delete")
    fun deleteAddress(@Body request: AddressDeleteRequest): Call<BaseResponse>

    /**
     * 设置默认地址
     */
    @POST("/api/user/address/default")
    fun setDefaultAddress(@Body request: AddressDeleteRequest): Call<BaseResponse>

    // ========== 评论相关 ==========

    /**
     * 获取评论列表
     */
    @GET("/api/vip/comments")
    fun getComments(
        @Query("product_id") productId: String,
        @Query("comment_type") commentType: String = "2",
        @Query("page") page: Int = 1
    ): Call<CommentListResponse>

    /**
     * 提交评论
     */
    @POST("/api/user/comment")
    fun submitComment(@Body request: CommentSubmitRequest): Call<BaseResponse>

    // ========== 优惠券相关 ==========

    /**
     * 获取优惠券列表
     */
    @GET("/api/vip/coupon/list")
    fun getCouponList(): Call<CouponListResponse>

    /**
     * 领取优惠券
     */
    @POST("/api/vip/coupon/receive")
    fun receiveCoupon(@Body request: ReceiveCouponRequest): Call<BaseResponse>

    /**
     * 退还优惠券
     */
    @POST("/api/vip/coupon/rollback")
    fun rollbackCoupon(@Body request: RollbackCouponRequest): Call<BaseResponse>

    /**
     * 获取我的优惠券
     */
    @GET("/api/vip/coupon/my")
    fun getMyCoupons(@Query("status") status: String? = null): Call<UserCouponListResponse>

    /**
     * 获取可用优惠券
     */
    @GET("/api/vip/coupon/usable")
    fun getUsableCoupons(@Query("amount") amount: Double): Call<UserCouponListResponse>
}

package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data wrapper for the home dashboard.
 */
data class HomeDashboardData(
    @SerializedName("customer") val customer: CustomerDto? = null,
    @SerializedName("banners") val banners: List<BannerDto> = emptyList(),
    @SerializedName("categories") val categories: List<LoanCategoryDto> = emptyList(),
    @SerializedName("active_loans") val activeLoans: List<ActiveLoanDto> = emptyList(),
    @SerializedName("latest_application") val latestApplication: ApplicationSummaryDto? = null
)

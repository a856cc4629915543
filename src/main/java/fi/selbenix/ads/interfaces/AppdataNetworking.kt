/*
 * Joins the URL download factory and queue contracts into one type.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

interface AppdataNetworking : UrlDownloadFactory, IUrlDownloadQueue

/*
 * Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links, not served):
 * the parameters become the query of the long link, as the link service reads them.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    private static void put(Bundle parameters, String key, Object value) {
        parameters.putString(key, String.valueOf(value));
    }

    public static final class Builder {
        private final Bundle parameters = new Bundle();
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            put(parameters, "link", link);
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix.replaceAll("/+$", "");
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            parameters.putAll(androidParameters.parameters);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters googleAnalyticsParameters) {
            parameters.putAll(googleAnalyticsParameters.parameters);
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            parameters.putAll(iosParameters.parameters);
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters itunesConnectAnalyticsParameters) {
            parameters.putAll(itunesConnectAnalyticsParameters.parameters);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            parameters.putAll(socialMetaTagParameters.parameters);
            return this;
        }

        /** The short link is the prefix and a code made from the long link, which is kept under it on this device. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // A missing domain prefix is not checked, so null becomes the text "null" at the front
            // of the link, where Firebase reports an error.
            Uri.Builder longLink = Uri.parse(domainUriPrefix + "/").buildUpon();
            for (String key : parameters.keySet()) {
                longLink.appendQueryParameter(key, parameters.getString(key));
            }
            final String longLinkText = longLink.build().toString();
            // Firebase's link service returns the short link from its server; here the code is the
            // long link's String.hashCode read as unsigned (0 to 4294967295) and written in base
            // 36, so one to seven characters, and it resolves only on this device through the
            // stored preference.
            final Uri shortLink = Uri.parse(domainUriPrefix + "/" + Long.toString(longLinkText.hashCode() & 0xffffffffL, 36));
            FirebaseDynamicLinks.shortLinks().edit().putString(shortLink.toString(), longLinkText).apply();
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }

    public static final class AndroidParameters {
        final Bundle parameters;

        AndroidParameters(Bundle parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Bundle parameters = new Bundle();

            public Builder(String packageName) {
                put(parameters, "apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                put(parameters, "amv", minimumVersion);
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(parameters);
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final Bundle parameters;

        GoogleAnalyticsParameters(Bundle parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Bundle parameters = new Bundle();

            public Builder() {
            }

            public Builder setCampaign(String campaign) {
                put(parameters, "utm_campaign", campaign);
                return this;
            }

            public Builder setMedium(String medium) {
                put(parameters, "utm_medium", medium);
                return this;
            }

            public Builder setSource(String source) {
                put(parameters, "utm_source", source);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(parameters);
            }
        }
    }

    public static final class IosParameters {
        final Bundle parameters;

        IosParameters(Bundle parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Bundle parameters = new Bundle();

            public Builder(String bundleId) {
                put(parameters, "ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                put(parameters, "isi", appStoreId);
                return this;
            }

            public Builder setCustomScheme(String customScheme) {
                put(parameters, "ius", customScheme);
                return this;
            }

            public IosParameters build() {
                return new IosParameters(parameters);
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters {
        final Bundle parameters;

        ItunesConnectAnalyticsParameters(Bundle parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Bundle parameters = new Bundle();

            public Builder() {
            }

            public Builder setCampaignToken(String campaignToken) {
                put(parameters, "ct", campaignToken);
                return this;
            }

            public Builder setProviderToken(String providerToken) {
                put(parameters, "pt", providerToken);
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return new ItunesConnectAnalyticsParameters(parameters);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final Bundle parameters;

        SocialMetaTagParameters(Bundle parameters) {
            this.parameters = parameters;
        }

        public static final class Builder {
            private final Bundle parameters = new Bundle();

            public Builder() {
            }

            public Builder setDescription(String description) {
                put(parameters, "sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                put(parameters, "si", imageUrl);
                return this;
            }

            public Builder setTitle(String title) {
                put(parameters, "st", title);
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(parameters);
            }
        }
    }
}

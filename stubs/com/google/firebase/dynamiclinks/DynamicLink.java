// Stand-in for Firebase Dynamic Links' DynamicLink (not served by the registry): builds the long
// dynamic link <domain>/?link=..&st=..&sd=..&si=.. from its inputs. With no shortening service, the
// "short link" task completes with that long link, which is a valid dynamic link itself.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /** Fails, as the SDK does, when the link or the domain prefix is missing. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || TextUtils.isEmpty(domainUriPrefix)) {
                return Tasks.forException(new IllegalArgumentException("Dynamic link or domain URI prefix is missing"));
            }
            Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon();
            if (TextUtils.isEmpty(Uri.parse(domainUriPrefix).getPath())) {
                builder.path("/");
            }
            builder.appendQueryParameter("link", link.toString());
            if (socialMetaTagParameters != null) {
                appendIfSet(builder, "st", socialMetaTagParameters.title);
                appendIfSet(builder, "sd", socialMetaTagParameters.description);
                appendIfSet(builder, "si", socialMetaTagParameters.imageUrl != null ? socialMetaTagParameters.imageUrl.toString() : null);
            }
            final Uri builtLink = builder.build();
            // Firebase sends the link parameters to its short-link service and completes the task
            // later with a short URL. This stub does no network call and completes the task at
            // once, with the long link built above as its "short link".
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return builtLink;
                }
            });
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null) {
                builder.appendQueryParameter(name, value);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}

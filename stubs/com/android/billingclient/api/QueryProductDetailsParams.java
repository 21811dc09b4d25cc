// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
package com.android.billingclient.api;

import java.util.List;

/**
 * Both builders ignore every argument, unlike Play Billing, whose params carry the products to
 * query.
 */
public class QueryProductDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductList(List<Product> productList) {
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams();
        }
    }

    public static class Product {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductType(String productType) {
                return this;
            }

            public Builder setProductId(String productId) {
                return this;
            }

            public Product build() {
                return new Product();
            }
        }
    }
}

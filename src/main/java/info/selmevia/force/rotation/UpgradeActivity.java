/*
 * Runs the in-app store screen. On create it checks Google Play services, connects a
 * BillingClient, queries details for three fixed one-time products and lists them through
 * ProductAdapter. A row's button launches the purchase flow, and results arrive in
 * purchaseListener, which sends each purchase through handlePurchase and processPurchase to verify
 * it, acknowledge or consume it, and set flags in AppPrefs. After each product query,
 * restorePurchases re-reads owned purchases, grants the verified ones and revokes every default
 * product not found owned. The shared products list backs the adapter, and rows are matched by
 * their price field, which holds the product id.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * 0 is both BillingResponseCode.OK and ConnectionResult.SUCCESS, so this one constant is
     * compared against billing results and Play services status alike.
     */
    public static final int SUCCESS_CODE = 0;

    /**
     * Encoded halves of the key handed to verifySignature; getLicenseKey decodes them with salt.
     */
    public static String licenseKeyPart1 = "";
    public static String licenseKeyPart2 = "";

    public static String salt = "";

    /**
     * These ids are the fixed set queried by getProductIds, seeded by getDefaultEntitlements and
     * matched by grantEntitlement and revokeEntitlement.
     */
    public static String removeAdProduct = "remove_ad";
    public static String allFeatureProduct = "all_feature";
    public static String donationProduct = "donation_repeat";

    /**
     * Rebuilt by restorePurchases as a "; "-separated list of verified owned ids, e.g. "remove_ad;
     * all_feature; ".
     */
    public static String purchasedProducts = "";
	private Context context = null;
	private ListView listView;
	private TextView emptyView;
	private ProductAdapter adapter;

	/**
	 * Shared by the adapter, the query callback and the mark helpers. It is cleared at each query
	 * and refilled in the details callback.
	 */
	private List<ProductItem> products = new ArrayList<ProductItem>();
    private BillingClient billingClient = null;

    /*--------------------------
     *| Inner class
     *--------------------------*/
    class ProductAdapter extends ArrayAdapter<ProductItem> {
    	Context context;
    	int layoutResId;

		/**
		 * Hands the outer products list to ArrayAdapter; getCount and getView also read that list
		 * directly.
		 */
		public ProductAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId, products);
			
			this.context = context;
			this.layoutResId = layoutResourceId;
		}

        /**
         * Builds flow params for this one product and opens Play's purchase dialog. The returned
         * response code is discarded, so the outcome is known only when purchaseListener fires,
         * and nothing happens while the client is still null.
         */
        private void purchaseProduct(ProductDetails product) {
            try {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(buildProductDetailsParams(product))
                        .build();
                if (billingClient != null) {
                    billingClient.launchBillingFlow(UpgradeActivity.this, flowParams).getResponseCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		@Override
		public int getCount() {
			if (products == null)
				return 0;
				
			return products.size();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if(view == null) {
				view = View.inflate(getContext(), layoutResId, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			ProductItem product = products.get(position);
			
			holder.nameView.setText(product.productId);
			holder.descriptionView.setText(product.title);
			holder.buyButton.setText(product.token);
            // The item rides on the button tag, so the click listener buys whichever product the
            // recycled row currently shows.
            holder.buyButton.setTag(product);
            // Owned items get a disabled button. A pending item, flagged through acknowledged by
            // markPending, keeps its button enabled but shows the pending text instead of the
            // price.
            if (product.purchased) {
                holder.buyButton.setEnabled(false);
            } else {
                holder.buyButton.setEnabled(true);
            }
            if (product.acknowledged) {
                holder.buyButton.setText(getString(R.string.pending_transaction_state));
            }

			holder.buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ProductItem productItem = (ProductItem) v.getTag();
                    if (productItem != null) {
                        purchaseProduct(productItem.details);
                    }
				}
			});
			
			return view;
		}
    }
    
    /**
     * Caches the three row views once per inflated row so getView skips repeated lookups.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public Button buyButton;
        
        public ViewHolder(View view) {
            this.nameView = view.findViewById(R.id.tvName);
            this.descriptionView = view.findViewById(R.id.tvDescription);
            this.buyButton = view.findViewById(R.id.btnBuy);

        }       
    }
    /*--------------------------
     *| Inner class ends
     *--------------------------*/

    /*--------------------------
     *| Billing
     *--------------------------*/
    private static final int REQUEST_CODE = 0;
    /**
     * Receives results of launched purchase flows. Only a response code of 0 goes on to
     * handlePurchase for each purchase; cancellations and errors are dropped without any message.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            try {
                if (result == null) return;
                if (result.getResponseCode() != REQUEST_CODE) return;
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
        }
    };
    
    /**
     * Passed to acknowledgePurchase by processPurchase. The result is ignored, so a failed
     * acknowledgement is not retried here.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            // Do nothing
        }
    };

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context must be set first, because setupLayout and setupActionBar read it. The layout
		// must also exist before connectIfAvailable, whose error path writes into emptyView.
		context = this;
		AppUtils.refreshSettingsForActivity(this, this);
		setupLayout();
        setupActionBar();

		EdgeToEdgeHelper.applyEdgeToEdge(this);

		// Stores the current time in milliseconds as the last store-open time.
		saveCheckTime();

		connectIfAvailable();
		
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection so the client does not outlive the activity.
        endBillingConnection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows so that marks set by callbacks while the screen was away become
		// visible.
		notifyAdapterChanged();
	}

	private void saveCheckTime() {
		if (context != null)
			AppPrefs.getInstance(context).setLastStoreOpenTime(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Only a status equal to SUCCESS_CODE connects to billing. Any other status, including -1 from
	 * getPlayServicesStatus, is turned into a message in the empty view.
	 */
	private void connectIfAvailable() {
		int playServicesStatus = getPlayServicesStatus();
		if (playServicesStatus == SUCCESS_CODE) {
			startBillingConnection();
		} else {
			showPlayServicesError(playServicesStatus);
		}
	}

	private void setupLayout() {
		setContentView(R.layout.activity_upgrade);
        initViews();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		this.setTitle(context.getString(R.string.store));
	}

	/**
	 * Returns GoogleApiAvailability's status code, or -1 if the lookup throws;
	 * showPlayServicesError has its own message for -1.
	 */
	private int getPlayServicesStatus() {
		try {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			if (apiAvailability != null) {
				return apiAvailability.isGooglePlayServicesAvailable(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Builds a new client with purchaseListener and pending one-time purchases enabled. A
	 * successful setup triggers queryProducts, and a failed one only refreshes the list through
	 * onBillingError. A later disconnect is ignored, so no reconnect is attempted.
	 */
	private void startBillingConnection() {
		billingClient = BillingClient.newBuilder(this)
				.setListener(purchaseListener)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build())
				.build();
		
		billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == SUCCESS_CODE) {
                    queryProducts();
                } else {
                    onBillingError(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
	}

    /** Fetches product details and prices for the known in-app products. */
    private void queryProducts() {
        // Clearing first leaves the list empty, so the loading text shows until the callback
        // refills it.
        products.clear();

        ArrayList<String> productIDs = getProductIds();
        try {
            QueryProductDetailsParams queryProductParams = buildQueryParams(productIDs);

            // The callback runs later; showLoadingState below runs as soon as the request has been
            // sent.
            billingClient.queryProductDetailsAsync(
                    queryProductParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                @NonNull BillingResult billingResult,
                                @NonNull QueryProductDetailsResult productDetailsResult) {
                            List<ProductDetails> productDetailsList = productDetailsResult
                                    .getProductDetailsList();

                            onProductsQueried();

                            for (ProductDetails productDetails : productDetailsList) {
                                String productId = productDetails.getProductId();
                                String price = getPriceText(productDetails.getOneTimePurchaseOfferDetails());
                                String productType = productDetails.getProductType();
                                String name = productDetails.getTitle();
                                // Cuts the title at its first "(", e.g. "No Ads (My App)" becomes
                                // "No Ads " with the trailing space kept.
                                if (name.contains("(")){
                                    name = name.substring(0, name.indexOf("("));
                                }
                                String description = productDetails.getDescription();

                                ProductItem item = new ProductItem();
                                // Fields are filled under other names: price holds the product id,
                                // productId the title, title the description, token the price and
                                // orderId the type. markOwned, markPending, disableItem and
                                // getView all rely on this mapping.
                                item.price = productId;
                                item.productId = name;
                                item.title = description;
                                item.token = price;
                                item.orderId = productType;
                                item.details = productDetails;

                                products.add(item);

                            }

                            // After querying details, restore any existing purchases to unlock features
                            UpgradeActivity.restorePurchases(UpgradeActivity.this, billingClient, products);

                            updateProductList();
                        }
                    });
            showLoadingState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProductsQueried() {
    }

    private void endBillingConnection() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a billing response code to a fixed English message. Codes not listed here return "-".
     */
    private String getBillingResponseMessage(int responseCode) {
        String errorMessage = "-";

        if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            errorMessage = "The request has reached the maximum timeout before Google Play responds.";
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            errorMessage = "Requested feature is not supported by Play Store on the current device.";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            errorMessage = "Play Store service is not connected now - potentially transient state.";
        } else if (responseCode == SUCCESS_CODE) {
            errorMessage = "Success";
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            errorMessage = "User press back or canceled a dialog";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            errorMessage = "Network connection is down";
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            errorMessage = "The Google Play Billing AIDL version is not supported for the type requested";
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            errorMessage = "Requested product is not available for purchase";
        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            errorMessage = "Developer error: Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for billing, or does not have the necessary permissions in its manifest.";
        } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
            errorMessage = "Fatal error during the API action";
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorMessage = "Failure to purchase since item is already owned";
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            errorMessage = "Failure to consume since item is not owned";
        }

        return errorMessage;
    }

    @NonNull
    private ArrayList<QueryProductDetailsParams.Product> buildQueryProductList(ArrayList<String> productIDs) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String p : productIDs) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(p)
                            .setProductType("inapp")
                            .build());
        }
        return products;
    }

    /**
     * Returns the formatted one-time price, or an empty string for a product without a one-time
     * offer.
     */
    private String getPriceText(ProductDetails.OneTimePurchaseOfferDetails offerDetails) {
        if (offerDetails != null) {
            return offerDetails.getFormattedPrice();
        }

        return "";
    }

    @NonNull
    private ArrayList<BillingFlowParams.ProductDetailsParams> buildProductDetailsParams(ProductDetails productDetails) {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());
        return productDetailsParamsList;
    }

    /**
     * Decodes and joins both key parts with salt only when the first part is exactly 320
     * characters long. Otherwise it returns an empty string, which is still passed on to
     * verifySignature.
     */
    public static String getLicenseKey() {
        String licenseKey = "";
        if (licenseKeyPart1.length() == 320) {
            licenseKey = AppUtils.xorDecode(licenseKeyPart1, salt) + AppUtils.xorDecode(licenseKeyPart2, salt);
        }

        return licenseKey;
    }

    /**
     * The list starts with the loading text as its empty view, and the adapter shares the products
     * list.
     */
    private void initViews() {
        emptyView = findViewById(R.id.emptyView);
        listView = findViewById(R.id.lvProduct);

    	emptyView.setText(context.getString(R.string.loading));        
    	listView.setEmptyView(emptyView);

    	adapter = new ProductAdapter(context, R.layout.product_list_row);
		listView.setAdapter(adapter);
    }

    @NonNull
    private QueryProductDetailsParams buildQueryParams(ArrayList<String> productIDs) {
        return QueryProductDetailsParams.newBuilder()
                        .setProductList(buildQueryProductList(productIDs))
                        .build();
    }

    /**
     * Returns a new table holding every known product id. restorePurchases removes the owned ones,
     * and revokeUnlisted revokes whatever keys remain.
     */
    public static Hashtable<String, Boolean> getDefaultEntitlements() {
        Hashtable<String, Boolean> defaultEntitlements = new Hashtable<String, Boolean>();
        defaultEntitlements.put(removeAdProduct, true);
        defaultEntitlements.put(allFeatureProduct, true);
        defaultEntitlements.put(donationProduct, true);
        return defaultEntitlements;
    }

    @NonNull
    private static QueryPurchasesParams buildInAppParams() {
        return QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();
    }

    /**
     * Static, so it works with any context and client. A failed query changes nothing. On success,
     * each purchase that passes the signature check is handled by its state, and afterwards each
     * default product still in the table is revoked.
     */
    public static void restorePurchases(final Context context, final BillingClient client, List<ProductItem> products) {
        if (client == null || context == null) return;
        client.queryPurchasesAsync(
                buildInAppParams(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // Products left in this table are revoked afterwards
                        Hashtable<String, Boolean> allEntitlement = UpgradeActivity.getDefaultEntitlements();

                        if (billingResult.getResponseCode() == SUCCESS_CODE) {
                            if (purchases != null) {
                                UpgradeActivity.purchasedProducts = "";

                                for (Purchase purchase : purchases) {
                                    String signature = purchase.getSignature();
                                    int intPurchaseState = purchase.getPurchaseState();
                                    String original_json = purchase.getOriginalJson();

                                    String product = UpgradeActivity.getProductId(purchase);

                                    // A purchase with empty JSON or a bad signature is skipped, so
                                    // its product stays in the table and is revoked below.
                                    if (original_json == null
                                            || original_json.equals("")
                                            || !AppUtils.verifySignature(UpgradeActivity.getLicenseKey(),
                                            signature, original_json)) {
                                        continue;
                                    }

                                    // Purchased
                                    if (intPurchaseState == 1) {
                                        if (allEntitlement.containsKey(product)) {
                                            allEntitlement.remove(product);
                                        }
                                        if (products != null) {
                                            UpgradeActivity.markOwned(products, product);
                                        }
                                        UpgradeActivity.grantEntitlement(context, product);
                                        UpgradeActivity.purchasedProducts += product + "; ";
                                        UpgradeActivity.acknowledgePurchase(purchase, client,
                                                new AcknowledgePurchaseResponseListener() {
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    }
                                                });
                                    } else if (intPurchaseState == 2) {
                                        UpgradeActivity.markPending(products, product);
                                    }

                                }
                            }

                            // Runs for every successful query, so a result with no purchases
                            // revokes both the remove-ad and full-app flags.
                            UpgradeActivity.revokeUnlisted(context, allEntitlement);
                        }
                    }
                });
    }


    /*--------------------------
     *| Billing ends
     *--------------------------*/

    private ArrayList<String> getProductIds() {
        // The insertion order here sets the order of the product query.
        ArrayList<String> products = new ArrayList<String>();
        products.add(removeAdProduct);
        products.add(allFeatureProduct);
        products.add(donationProduct);

        return products;
    }

    /**
     * Maps each known ConnectionResult code, and -1, to its own message, with a generic text for
     * anything else. Nothing is shown if the views are not yet set up.
     */
    private void showPlayServicesError(int playServicesStatus) {
        // This implementation is reached only when playServicesStatus is not SUCCESS_CODE.
        if (emptyView != null) {
            if (playServicesStatus == ConnectionResult.SERVICE_MISSING) {
                emptyView.setText("Google Play services is missing on this device.");
            } else if (playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                emptyView.setText("The installed version of Google Play services is out of date. Please upgrade Google Play Service.");
            } else if (playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
                emptyView.setText("The installed version of Google Play services has been disabled.");
            } else if (playServicesStatus == ConnectionResult.SERVICE_INVALID) {
                emptyView.setText("Google Play Service is unavailable (invalid).");
            } else if (playServicesStatus == ConnectionResult.SERVICE_UPDATING) {
                emptyView.setText("Google Play Service is currently being updated. Please try again later.");
            } else if (playServicesStatus == -1) {
                emptyView.setText("Google Play Service is unavailable. Please try again later.");
            } else {
                emptyView.setText("Google Play Service is unavailable.");
            }
        }
    }

	private void showBillingError(int errorCode) {
		try {
			String errorMessage = getString(R.string.no_iab_product);
			errorMessage += "";
			// The mapped message is appended directly after the no-product text, with no
			// separator.
			errorMessage += getBillingResponseMessage(errorCode);
			showToast(this, errorMessage, Toast.LENGTH_LONG);			
		} catch (Exception e) {
            e.printStackTrace();
		}		
	}


    /**
     * Only remove_ad and all_feature set a flag. The donation id, unknown ids and the empty id
     * from getProductId change nothing.
     */
    public static void grantEntitlement(Context context, String productId) {
        if (productId.equals(removeAdProduct)) {
            AppPrefs.getInstance(context).setRemoveAdPurchased(true);
        } else if (productId.equals(allFeatureProduct)) {
            AppPrefs.getInstance(context).setFullAppPurchased(true);
        }
    }

    /**
     * Mirrors grantEntitlement, clearing the same two flags and ignoring every other id.
     */
    public static void revokeEntitlement(Context context, String productId) {
        if (productId.equals(removeAdProduct)) {
            AppPrefs.getInstance(context).setRemoveAdPurchased(false);
        } else if (productId.equals(allFeatureProduct)) {
            AppPrefs.getInstance(context).setFullAppPurchased(false);
        }
    }

    /**
     * Matches rows by their price field, which holds the product id. It shows the pending look by
     * setting acknowledged and clearing purchased. A null list is ignored, and if ids repeat,
     * every match is changed.
     */
    private static void markPending(final List<ProductItem> products, String productId) {
        if (products != null) {
            for (int i = 0; i != products.size(); i++) {
                ProductItem item = products.get(i);
                if (item.price.equals(productId)) {
                    // Keep button enabled but show pending state
                    item.acknowledged = true;
                    item.purchased = false;
                }
            }
        }
    }

    /**
     * Sets the owned look and clears the pending flag, so a purchase that moved from pending to
     * purchased loses the pending text.
     */
    private static void markOwned(final List<ProductItem> products, String productId) {
        if (products != null) {
            for (int i = 0; i != products.size(); i++) {
                ProductItem item = products.get(i);
                if (item.price.equals(productId)) {
                    // Disable button as the item is already purchased
                    item.purchased = true;
                    item.acknowledged = false;
                }
            }
        }
    }

    /**
     * Unlike markOwned, this sets purchased but leaves acknowledged as it was.
     */
    private void disableItem(String productId) {
        if (products == null) {
            return;
        }

        for (int i = 0; i != products.size(); i++) {
            ProductItem item = products.get(i);
            if (item.price.equals(productId)) {
                // Disable button as the item is already purchased
                item.purchased = true;
            }
        }
    }

    /**
     * Revokes each key left in the table; a null table does nothing.
     */
    public static void revokeUnlisted(Context context, Hashtable<String, Boolean> entitlements) {
        if (entitlements != null) {
            Enumeration<String> productenum = entitlements.keys();

            while (productenum.hasMoreElements()) {
                String productId = productenum.nextElement().toString();
                UpgradeActivity.revokeEntitlement(context, productId);
            }
        }
    }

    // Internal helpers
    private void notifyAdapterChanged() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // Refreshes the list when the billing connection could not be set up.
    private void onBillingError(BillingResult result) {
        // The result is not inspected; with an empty list this shows the no-product text.
        updateProductList();
    }

    private void updateProductList() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Set default text if list is empty
                if (products.size() == 0) {
                    if (emptyView != null) {
                        emptyView.setText(R.string.no_iab_product);
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // Show loading state in the list when querying starts.
    private void showLoadingState() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Set default text
                if (products.size() == 0) {
                    if (emptyView != null) {
                        emptyView.setText(R.string.loading);
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * State 1 (purchased) goes on to processPurchase, and state 2 (pending) only marks the row;
     * other states are ignored. The pending path does not refresh the list itself.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase == null) return;

        int purchaseState = purchase.getPurchaseState();

        if (purchaseState == 1) {
            processPurchase(purchase);
        } else if (purchaseState == 2) {
            // Show a note it is currently pending
            markPending(products, getProductId(purchase));
        }
    }

    /**
     * Takes the first product id of the purchase. It returns an empty string for null input or for
     * any exception, such as an empty product list.
     */
    private static String getProductId(Purchase purchase) {
        String ret = "";
        try {
            if (purchase != null) {
                ret = (String) purchase.getProducts().get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }

    /**
     * Donation purchases are consumed rather than acknowledged, which lets them be bought again.
     * Other purchases are acknowledged only if not yet acknowledged and only when a listener is
     * given.
     */
    public static void acknowledgePurchase(
            Purchase purchase,
            BillingClient client,
            AcknowledgePurchaseResponseListener listener) {
        if (purchase == null || client == null) return;
        try {
            if (getProductId(purchase).equals(donationProduct)) {
                client.consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new ConsumeResponseListener() {
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            }
                        });

                return;
            }

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                if (listener != null) {
                    client.acknowledgePurchase(acknowledgePurchaseParams, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a context and a non-null signature. A failed verification shows a toast and grants
     * nothing. Otherwise the purchase is acknowledged or consumed, the product's AppPrefs flag is
     * set, a matching toast is shown, and the row is marked owned and refreshed.
     */
    private void processPurchase(Purchase purchase) {
        if (context == null) return;
        if (purchase == null) return;

        String signature = purchase.getSignature();
        String receipt = purchase.getOriginalJson();

        if (signature == null) return;
        if (!AppUtils.verifySignature(getLicenseKey(), signature, receipt)) {
            // Purchase is not verified! Show an error message.
            UpgradeActivity.this.showToast(this, getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG);
            return;
        }


        acknowledgePurchase(purchase, billingClient, acknowledgeListener);

        String productId = getProductId(purchase);

        // Update preferences
        if (productId.equals(removeAdProduct)) {
            AppPrefs.getInstance(this).setRemoveAdPurchased(true);
            UpgradeActivity.this.showToast(this, getString(R.string.ad_removed), Toast.LENGTH_LONG);
        } else if (productId.equals(allFeatureProduct)) {
            AppPrefs.getInstance(this).setFullAppPurchased(true);
            UpgradeActivity.this.showToast(this, getString(R.string.all_preimum_feature_unlocked), Toast.LENGTH_LONG);
        } else if (productId.equals(donationProduct)) {
            UpgradeActivity.this.showToast(context, context.getString(R.string.thankyou_donation), Toast.LENGTH_LONG);
        }

        // Donations are marked owned as well, so their button stays disabled until the list is
        // rebuilt by the next query.
        markOwned(products, productId);

        updateProductList();
    }

    /**
     * Shows the toast with the given context rather than this activity, and skips it when that
     * context is null.
     */
    private void showToast(Context mainActivityContext, final String strMessage, final int length) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mainActivityContext != null)
                    Toast.makeText(mainActivityContext, strMessage, length).show();
            }
        });
    }

    /**
     * Posts through a main-looper Handler, so it can be called from static code with no activity.
     * Exceptions thrown while showing the toast are caught.
     */
    private static void showToastFromAnyThread(final Context context,final String strMessage,final int length){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try{
                    if (context != null)
                        Toast.makeText(context,strMessage, length).show();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

    }
}
